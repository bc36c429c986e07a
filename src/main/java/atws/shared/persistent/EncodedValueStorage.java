package atws.shared.persistent;

/**
 * An encrypted list storage of untyped values, for secrets such as tokens: every field is
 * encrypted with the default keys.
 */
public abstract class EncodedValueStorage extends EncryptedPersistentStorage<Object> {
}
