package conduits;

/**
 * The state held by a Session.
 *
 * Marker interface; the Messengers that are applied at the Session
 * know the actual type.
 */
public interface State
{
}
