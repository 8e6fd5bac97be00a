/*
 * Replaces the alert's raw "data" bytes with the container that Npa.readContainer parses for the
 * device; on IOException the raw data stays and the alert is still returned.
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;

import java.io.IOException;

import util.Npa;

public class ExtendedOptionHandler extends OperationElem {
	@Override
	public Element eval(final Element context, final ListElem arguments) {
		final Element device = arguments.getChild(0);
		final Element alert = arguments.getChild(1);
		try {
			alert.addChild("data", Npa.readContainer(device, (byte [])alert.getChild("data").objectValue()));
		} catch (IOException e) {
		}
		return alert;
	}
}
