package app.login;

/**
 * An accepted authentication, handed to the login controller; LoginDetails carries its values.
 */
public interface AuthRequest {
}
