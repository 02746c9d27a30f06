/*
 * Holds one process-wide vehicle inspection record as static state: an ID that starts at 1 and
 * twenty-five string keys, key0 through key24, that start as null. Nothing is stored per instance,
 * so every caller reads and writes the same values through the static getter and setter pairs. A
 * value set in one place stays visible everywhere until it is overwritten or reset. SetDefault is
 * the only bulk step: it puts the marker "novalue" into all twenty-five keys, and after it runs no
 * key reads as null unless a setter later stores null.
 */
package com.mobile.udrove.model;

public class DVIRTable {
    /*
     * This class declares the DVIR related variables
     */

    private static long ID = 1;
    /**
     * Each key begins as null, so a getter called before SetDefault or before its own setter
     * returns null rather than "novalue".
     */
    private static String key0 = null;
    private static String key1 = null;
    private static String key2 = null;
    private static String key3 = null;
    private static String key4 = null;
    private static String key5 = null;
    private static String key6 = null;
    private static String key7 = null;
    private static String key8 = null;
    private static String key9 = null;
    private static String key10 = null;
    private static String key11 = null;
    private static String key12 = null;
    private static String key13 = null;
    private static String key14 = null;
    private static String key15 = null;
    private static String key16 = null;
    private static String key17 = null;
    private static String key18 = null;
    private static String key19 = null;
    private static String key20 = null;
    private static String key21 = null;
    private static String key22 = null;
    private static String key23 = null;
    private static String key24 = null;

    // Setting default values to the DVIR keys
    public static void SetDefault() {
        // Overwrites every key, including any values already set, so calling this after recording
        // values discards them; ID is left as it was.
        key0 = "novalue";
        key1 = "novalue";
        key2 = "novalue";
        key3 = "novalue";
        key4 = "novalue";
        key5 = "novalue";
        key6 = "novalue";
        key7 = "novalue";
        key8 = "novalue";
        key9 = "novalue";
        key10 = "novalue";
        key11 = "novalue";
        key12 = "novalue";
        key13 = "novalue";
        key14 = "novalue";
        key15 = "novalue";
        key16 = "novalue";
        key17 = "novalue";
        key18 = "novalue";
        key19 = "novalue";
        key20 = "novalue";
        key21 = "novalue";
        key22 = "novalue";
        key23 = "novalue";
        key24 = "novalue";

    }

    /* getters and setters */
    public static void setID(long iD) {
        // ID is shared like the keys and SetDefault does not touch it, so a new record keeps the
        // previous ID until this is called.
        ID = iD;
    }

    public static long getID() {
        return ID;
    }

    /**
     * Setters store the given reference without any check, so passing null or an empty string
     * replaces the key, and only SetDefault brings back "novalue".
     */
    public static void setKey0(String key0) {
        DVIRTable.key0 = key0;
    }

    /**
     * Getters return the current shared value, which another caller may have changed since it was
     * set here.
     */
    public static String getKey0() {
        return key0;
    }

    public static void setKey1(String key1) {
        DVIRTable.key1 = key1;
    }

    public static String getKey1() {
        return key1;
    }

    public static void setKey2(String key2) {
        DVIRTable.key2 = key2;
    }

    public static String getKey2() {
        return key2;
    }

    /**
     * The accessor pairs are not in numeric order (key10 down to key3, then key11 onward), but
     * each pair reads or writes only the key in its name.
     */
    public static void setKey10(String key10) {
        DVIRTable.key10 = key10;
    }

    public static String getKey10() {
        return key10;
    }

    public static void setKey9(String key9) {
        DVIRTable.key9 = key9;
    }

    public static String getKey9() {
        return key9;
    }

    public static void setKey8(String key8) {
        DVIRTable.key8 = key8;
    }

    public static String getKey8() {
        return key8;
    }

    public static void setKey7(String key7) {
        DVIRTable.key7 = key7;
    }

    public static String getKey7() {
        return key7;
    }

    public static void setKey6(String key6) {
        DVIRTable.key6 = key6;
    }

    public static String getKey6() {
        return key6;
    }

    public static void setKey5(String key5) {
        DVIRTable.key5 = key5;
    }

    public static String getKey5() {
        return key5;
    }

    public static void setKey4(String key4) {
        DVIRTable.key4 = key4;
    }

    public static String getKey4() {
        return key4;
    }

    public static void setKey3(String key3) {
        DVIRTable.key3 = key3;
    }

    public static String getKey3() {
        return key3;
    }

    public static void setKey11(String key11) {
        DVIRTable.key11 = key11;
    }

    public static String getKey11() {
        return key11;
    }

    public static void setKey12(String key12) {
        DVIRTable.key12 = key12;
    }

    public static String getKey12() {
        return key12;
    }

    public static void setKey13(String key13) {
        DVIRTable.key13 = key13;
    }

    public static String getKey13() {
        return key13;
    }

    public static void setKey14(String key14) {
        DVIRTable.key14 = key14;
    }

    public static String getKey14() {
        return key14;
    }

    public static void setKey15(String key15) {
        DVIRTable.key15 = key15;
    }

    public static String getKey15() {
        return key15;
    }

    public static void setKey16(String key16) {
        DVIRTable.key16 = key16;
    }

    public static String getKey16() {
        return key16;
    }

    public static void setKey17(String key17) {
        DVIRTable.key17 = key17;
    }

    public static String getKey17() {
        return key17;
    }

    public static void setKey18(String key18) {
        DVIRTable.key18 = key18;
    }

    public static String getKey18() {
        return key18;
    }

    public static void setKey19(String key19) {
        DVIRTable.key19 = key19;
    }

    public static String getKey19() {
        return key19;
    }

    public static void setKey20(String key20) {
        DVIRTable.key20 = key20;
    }

    public static String getKey20() {
        return key20;
    }

    public static void setKey21(String key21) {
        DVIRTable.key21 = key21;
    }

    public static String getKey21() {
        return key21;
    }

    public static void setKey22(String key22) {
        DVIRTable.key22 = key22;
    }

    public static String getKey22() {
        return key22;
    }

    public static void setKey23(String key23) {
        DVIRTable.key23 = key23;
    }

    public static String getKey23() {
        return key23;
    }

    /**
     * key24 is the last key that SetDefault covers; a new key needs its own field, an accessor
     * pair like this one and a line in SetDefault.
     */
    public static void setKey24(String key24) {
        DVIRTable.key24 = key24;
    }

    public static String getKey24() {
        return key24;
    }
}
