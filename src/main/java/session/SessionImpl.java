/*
 * Runs session operations through a small command dispatcher: the constructor picks one command
 * object from the first data string, and eval hands each call to it. A session element tracks the
 * discovery tasks it started in a "_discoveryTasksObserved" map child and the devices those tasks
 * found in a "_devices" map child. The helper methods create each child when they register the
 * matching observers and delete it when they remove them, so the presence of a child shows whether
 * the session is currently observing. Observe handles the events those observers deliver, and
 * Released unregisters whatever is still observed before the session is detached.
 */
package session;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import logging.Severity;
import logging.log;

/**
 * One instance serves one command name, chosen at construction.
 */
public class SessionImpl extends OperationElem {

    /**
     * Set by the constructor and used by every eval call.
     */
    private Command _command;

	// Used to register or remove observers when the first task is observed or
	// when the last task is removed
	private void observeDiscoveryTasks(Element session, boolean observe) {

		// Looks up the discovery service through serviceManager's GetService so the observers are
		// registered on that service.
		Element discoveryService =
			ObjectStore.callMethod("serviceManager", "GetService",
									new ListElem().add("Discovery"));

		if (observe) {

			// Both event types are routed to the session's own "_observe" method; for a session
			// named "_sessions.42" the target string is "_sessions.42._observe".
			ObjectStore.callMethod(discoveryService, "addObserver",
									new ListElem().add("deviceDiscovered")
												   .add(ObjectStore.getName(session) + "._observe"));

			ObjectStore.callMethod(discoveryService, "addObserver",
									new ListElem().add("taskStatus")
												   .add(ObjectStore.getName(session) + "._observe"));

			// This marker child also serves as the set of observed task numbers that
			// ObserveDiscoveryTask fills in.
			session.addChild("_discoveryTasksObserved", new MapElem());

		} else {

			// Removal uses the same event names and target string as registration so each observer
			// registered above is matched.
			ObjectStore.callMethod(discoveryService, "removeObserver",
									new ListElem().add("taskStatus")
												   .add(ObjectStore.getName(session) + "._observe"));

			ObjectStore.callMethod(discoveryService, "removeObserver",
									new ListElem().add("deviceDiscovered")
												   .add(ObjectStore.getName(session) + "._observe"));

			// Dropping the child discards any task numbers still recorded and lets the next
			// ObserveDiscoveryTask register again.
			session.removeChild("_discoveryTasksObserved");
		}
	}

	// Used to register or remove observers when the first device is seen which isn't already discovered,
	// or when the last discovered device is removed
	private void observeDeviceRemoved(Element session, boolean observe) {

		if (observe) {

			// Only the device factory's "deviceRemoved" event is observed here, with the same
			// "_observe" target as the discovery events.
			ObjectStore.callMethod("deviceFactory", "addObserver",
									new ListElem().add("deviceRemoved")
												   .add(ObjectStore.getName(session) + "._observe"));

			// Discovered device names are stored as keys with null values.
			session.addChild("_devices", new MapElem());

		} else {

			ObjectStore.callMethod("deviceFactory", "removeObserver",
									new ListElem().add("deviceRemoved")
												   .add(ObjectStore.getName(session) + "._observe"));

			session.removeChild("_devices");
		}
	}

    public Element eval(Element implementation, ListElem parameters)
                                            throws ObjectStoreException {
        return _command.eval(implementation, parameters);
    }

    /**
     * The first data element names the command; for example, data ["observe"] selects Observe. A
     * name that matches none of the five branches leaves _command unset.
     */
    public SessionImpl(ListElem data) {
        String cmd = data.getChild(0).stringValue();
        if (cmd.equals("GetSession")) {
            _command = new GetSession();
        }
        else if (cmd.equals("instantiate")) {
            _command = new Instantiate();
        }
        else if (cmd.equals("_released")) {
            _command = new Released();
        }
        else if (cmd.equals("observeDiscoveryTask")) {
            _command = new ObserveDiscoveryTask();
        }
        else if (cmd.equals("observe")) {
            _command = new Observe();
        }
    }

    private interface Command {
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException;
    }

    private class GetSession implements Command {
        GetSession() {}
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException {

            // The session id comes from the "sessionId" attribute of the task currently running.
            String id = (String)Task.getCurrentTask().getAttribute("sessionId");

            if (id == null) {
                throw new NoSuchElementException("There is no session associated with the " +
                    "current task.  This means there is no current session.");
            }

            // Returns the session's path as a string rather than the element; for example, id "42"
            // gives "_sessions.42".
            return new StringElem("_sessions." + id);
        }
    }

    private class Instantiate implements Command {

        Instantiate() {}
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException {

            // Position 0 is the address and position 1 is the name; Released later sends the name
            // with its "released" notification.
            implementation.addChild("address", parameters.getChild(0));
            implementation.addChild("name", parameters.getChild(1));

            return NullElem.getInstance();
        }
    }

    private class Released implements Command {

        Released() {}
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException {

			// Unobserve anything session is observing
			if (implementation.hasChild("_discoveryTasksObserved")) {
				observeDiscoveryTasks(implementation, false);
			}

			if (implementation.hasChild("_devices")) {
				observeDeviceRemoved(implementation, false);
			}

            // Observers are notified before they are all removed, so they still receive "released"
            // along with the session name.
            ObjectStore.callMethod(implementation, "notifyObservers",
                                    new ListElem().add("released").add(implementation.getChild("name")));
            ObjectStore.callMethod(implementation, "removeAllObservers",
                                    null);

            // Detaches the session from its parent first, then clears its own children.
            implementation.getParent().removeChild(implementation.getName());
            implementation.removeChildren();

            return NullElem.getInstance();
        }
    }

    private class ObserveDiscoveryTask implements Command {

        ObserveDiscoveryTask() {}
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException {

			// The task number is kept as a string and used as a map key.
			String taskNumber = parameters.getChild(0).stringValue();

			ObjectStore.callMethod("serviceManager", "GetService",
									new ListElem().add("Discovery"));

			// If the current session isn't observing tasks then observe tasks now
			if (!implementation.hasChild("_discoveryTasksObserved")) {
				// Registers the discovery observers only for the first task; later tasks just add
				// their numbers.
				observeDiscoveryTasks(implementation, true);
			}

			// A duplicate task number just re-adds the same key.
			implementation.getChild("_discoveryTasksObserved").addChild(taskNumber, NullElem.getInstance());

            return NullElem.getInstance();
        }
    }

    private class Observe implements Command {

        Observe() {}
        public Element eval(Element implementation, ListElem parameters)
            throws ObjectStoreException {

			// Events from the discovery service and the device factory
			String message = parameters.getChild(1).stringValue();

			// Parameter layout: position 0 is the event source, position 1 is the event name and
			// position 2 is its payload.
			if (message.equals("taskStatus")) {

				// Get the task number
				String taskNumber = parameters.getChild(2).getChild(1).stringValue();

				// A taskStatus payload holds the status at index 0 and the task number at index 1.
				String status = parameters.getChild(2).getChild(0).stringValue();

				// Only "complete" and "stopped" end tracking of a task; any other status leaves it
				// observed.
				if (status.equals("complete") || status.equals("stopped")) {

					// Is this a task we're observing
					Element taskContainer = implementation.getChild("_discoveryTasksObserved");

					// Tasks started by other sessions are not in this map and are ignored.
					if (taskContainer.hasChild(taskNumber)) {

						taskContainer.removeChild(taskNumber);

						// If the session isn't observing any tasks then unobserve
						if (!taskContainer.iterator().hasNext()) {
							// After the last tracked task ends, both discovery observers are
							// dropped, but "_devices" and its deviceRemoved observer stay in
							// place.
							observeDiscoveryTasks(implementation, false);
						}
					}
				}

			} else if (message.equals("deviceDiscovered")) {

				// Is this message associated with a task which the current session started?
				// If  the task was started for a different session then ignore this message
				String taskNumber = parameters.getChild(2).getChild("taskNumber").stringValue();
				// A deviceDiscovered payload is a map with "taskNumber" and "device" entries;
				// devices found by other sessions' tasks are skipped.
				boolean ourTask = implementation.getChild("_discoveryTasksObserved").hasChild(taskNumber);

				if (ourTask) {

					// Is this the first discovered device found?  If so, observer for device removed
					if (!implementation.hasChild("_devices")) {
						// The deviceRemoved observer is registered lazily, when the first device
						// is found.
						observeDeviceRemoved(implementation, true);
					}

					// Has the current session already discovered this device?  If not then add to _devices
					Element devices = implementation.getChild("_devices");
					String deviceName = parameters.getChild(2).getChild("device").stringValue();

					// A device reported again by a later task is recorded only once.
					if (!devices.hasChild(deviceName)) {
						devices.addChild(deviceName, NullElem.getInstance());
					}
				}

			} else if (message.equals("deviceRemoved")) {

				// Removed a discovered device from session's list
				Element devices = implementation.getChild("_devices");

				// The deviceRemoved payload at position 2 is the device name itself.
				devices.removeChild(parameters.getChild(2).stringValue());

				// Once no discovered devices remain, the device factory observer and the
				// "_devices" child are dropped.
				if (!devices.iterator().hasNext()) {
					observeDeviceRemoved(implementation, false);
				}

			} else {

				// Unknown events are logged along with their source and otherwise ignored; the
				// method still returns null.
				log.write("session", Severity.ERROR,
					"Discovery service observer could not handle event " + message +
					" from " + parameters.getChild(0));
			}

            return NullElem.getInstance();
        }
    }
}
