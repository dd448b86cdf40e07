/*
 * Error kinds reported for sounds. Each carries an explicit numeric code from getValue, so the
 * code does not depend on declaration order.
 */
package com.welmevel.sup.android.sound;

public enum SoundError {
    ALREADY_REGISTERED(0),
    NOT_FOUND(1),
    IS_NOT_REGISTERED(2),
    IS_NULL(3),
    DID_NOT_FINISH_SUCCESSFULLY(4),
    VOLUME_DATA_MALFORMED(5),
    PLAYER_INITIALIZATION_FAILED(6),
    PLAYER_ERROR(7);


    private final int value;

    SoundError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
