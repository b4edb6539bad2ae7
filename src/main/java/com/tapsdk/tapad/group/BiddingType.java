/*
 * How a code bit takes part in the auction: RTB code bits bid their own price in parallel,
 * WATERFALL code bits load one after another by their fixed price, and the REVEAL code bit is
 * loaded only when nothing else filled. Values are the server protocol's numbers.
 */
package com.tapsdk.tapad.group;

public enum BiddingType {
    RTB(0),
    WATERFALL(1),
    REVEAL(2);

    private final int value;

    BiddingType(int value) {
        this.value = value;
    }

    /**
     * A number no type has gives RTB, the group every other type is loaded in.
     */
    public static BiddingType getBiddingTypeForValue(int value) {
        for (BiddingType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return RTB;
    }
}
