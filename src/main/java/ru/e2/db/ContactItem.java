/*
 * Represents one contact as a HashMap of string keys to string values, with the five keys exposed
 * as constants so callers read each field by map lookup.
 */
package ru.e2.db;

import java.util.HashMap;

public class ContactItem extends HashMap<String, String>{

    private static final long serialVersionUID = 1L;

    public static final String NAME = "name";
    public static final String PATIENTID = "patientid";
    public static final String MODALITY = "modality";
    public static final String BIRTHDAY = "birthday";
    public static final String FILENAME = "filename";

    /**
     * Stores each argument under its matching key constant, so a new item always holds exactly
     * these five keys; a null argument is stored as a null value.
     */
    public ContactItem (String name, String patientid, String modality, String birthday, String filename) {
        super();
        super.put(NAME, name);
        super.put(PATIENTID, patientid);
        super.put(MODALITY, modality);
        super.put(BIRTHDAY, birthday);
        super.put(FILENAME, filename);
    }

}
