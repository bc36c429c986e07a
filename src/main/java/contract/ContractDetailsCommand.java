/*
 * Builds the "h" contract details message, whose body the given ContractRequest2 writes, and
 * assigns its id on creation.
 */
package contract;

import messages.Message2;

public class ContractDetailsCommand extends Message2 {

	public ContractDetailsCommand() {

		super("h");
	}


	public static Message2 create(final ContractRequest2 request) {

		ContractDetailsCommand command = new ContractDetailsCommand() {

			@Override
			public void appendBody(StringBuffer msg) {

				request.writeTo(msg);
			}

		};
		command.assignId();
		return command;
	}

}
