/*
 * Three plain constants that carry no codes or values beyond their names and ordinals.
 */
package AlvoVik;

public enum VerificationMethod {
    IN_PERSON,
    ONLINE,
    BY_PHONE
};
