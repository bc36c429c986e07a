/*
 * Integer constants, each equal to the number in its name; those ending in _0 equal the number
 * before the suffix, so CODE_39_0 is 39. The numbers from 0 to 84 have gaps, such as 13, 16, 22
 * and 25 to 27, and no constant exists for them. Because these are autoboxed values in the Integer
 * cache range, == against another autoboxed Integer of the same value also holds, but equals is
 * the comparison that does not depend on that.
 */
package app.login;

public class LoginMessageCodes {

    public static final Integer CODE_0 = 0;
    public static final Integer CODE_1 = 1;
    public static final Integer CODE_2 = 2;
    public static final Integer CODE_3 = 3;
    public static final Integer CODE_4 = 4;
    public static final Integer CODE_5 = 5;
    public static final Integer CODE_6 = 6;
    public static final Integer CODE_7 = 7;
    public static final Integer CODE_8 = 8;
    public static final Integer CODE_9 = 9;
    public static final Integer CODE_10 = 10;
    public static final Integer CODE_11 = 11;
    public static final Integer CODE_12 = 12;
    public static final Integer CODE_14 = 14;
    public static final Integer CODE_15 = 15;
    public static final Integer CODE_17 = 17;
    public static final Integer CODE_18 = 18;

    public static final Integer CODE_19 = 19;
    public static final Integer CODE_20 = 20;
    public static final Integer CODE_21 = 21;

    /**
     * CODE_24 is declared before CODE_23; declaration order has no effect on the values.
     */
    public static final Integer CODE_24 = 24;
    public static final Integer CODE_23 = 23;
    public static final Integer CODE_28 = 28;
    public static final Integer CODE_29 = 29;
    public static final Integer CODE_31 = 31;
    public static final Integer CODE_33 = 33;
    public static final Integer CODE_34 = 34;
    public static final Integer CODE_35 = 35;
    public static final Integer CODE_36 = 36;
    public static final Integer CODE_37 = 37;
    public static final Integer CODE_38 = 38;
    public static final Integer CODE_39_0 = 39;
    public static final Integer CODE_41_0 = 41;
    public static final Integer CODE_42_0 = 42;
    public static final Integer CODE_43_0 = 43;
    public static final Integer CODE_45_0 = 45;
    public static final Integer CODE_46 = 46;
    public static final Integer CODE_47 = 47;
    public static final Integer CODE_48 = 48;
    public static final Integer CODE_49 = 49;
    public static final Integer CODE_50 = 50;
    public static final Integer CODE_51 = 51;
    public static final Integer CODE_52 = 52;
    public static final Integer CODE_53_0 = 53;
    public static final Integer CODE_54_0 = 54;

    /**
     * Nothing is declared for 55 or 56.
     */
    public static final Integer CODE_57 = 57;
    public static final Integer CODE_58 = 58;
    public static final Integer CODE_60_0 = 60;
    public static final Integer CODE_61_0 = 61;
    public static final Integer CODE_62 = 62;
    public static final Integer CODE_63 = 63;
    public static final Integer CODE_64 = 64;
    public static final Integer CODE_66 = 66;
    public static final Integer CODE_68 = 68;
    public static final Integer CODE_71 = 71;
    public static final Integer CODE_72 = 72;
    public static final Integer CODE_73 = 73;
    public static final Integer CODE_74 = 74;
    public static final Integer CODE_75 = 75;
    public static final Integer CODE_76 = 76;
    public static final Integer CODE_78 = 78;
    public static final Integer CODE_79 = 79;
    public static final Integer CODE_80 = 80;
    public static final Integer CODE_82 = 82;
    public static final Integer CODE_83 = 83;
    public static final Integer CODE_84 = 84;
}
