window.welmevelBundled = true;
