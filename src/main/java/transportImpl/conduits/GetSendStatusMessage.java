/*
 * Empty Message subclass whose type alone tells it apart from other messages.
 */
package transportImpl.conduits;

import conduits.Message;

class GetSendStatusMessage extends Message {
}
