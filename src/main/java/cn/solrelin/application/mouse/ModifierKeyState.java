package cn.solrelin.application.mouse;

/**
 * Collects modifier toggles and packed key bits until consumeBits hands them off and resets.
 */
final class ModifierKeyState {
		final KeyboardActivity activity;
        private long keyBits;
        private byte shiftState;
        private byte ctrlState;
        private byte altState;

        public ModifierKeyState(KeyboardActivity activity) {
        	this.activity = activity;
            keyBits = 1152940196606509056L;
            shiftState = 0;
            ctrlState = 0;
            altState = 0;
        }

        /**
         * Returns the bits and restores the starting value, so the modifiers apply to the next key
         * only.
         */
        public long consumeBits() {
            long bits = keyBits;
            keyBits = 1152940196606509056L;
            shiftState = 0;
            ctrlState = 0;
            altState = 0;
            return bits;
        }

        /**
         * Update the state for a depressed key.
         *
         * @param keyValue  The byte value of the key
         * @return          True if a normal key, otherwise the key was a modifier
         */
        public boolean pressKey(int keyValue) {
            switch (keyValue) {
                case 16:
                    // XOR toggles, so pressing shift twice cancels it.
                    shiftState = (byte) (shiftState ^ 1);
                    return false;
                case 17:
                    ctrlState = (byte) (ctrlState ^ 1);
                    return false;
                case 18:
                    altState = (byte) (altState ^ 1);
                    return false;
                default:
                    // Add state for the non-modifier key and set its modifiers
                    keyBits |= ((long) shiftState << 48) |
                            ((long) ctrlState << 32) |
                            ((long) altState << 16) |
                            ((long) keyValue << 8) |
                            1L;
                    return true;
            }
        }

        /**
         * @return  Modifier bit state
         */
        public byte getModifiers() {
            // Shift is 4, ctrl 2, alt 1, so shift plus alt gives 5.
            return (byte) ((shiftState << 2) |
                    (ctrlState << 1) |
                    (altState << 0));
        }
    }
