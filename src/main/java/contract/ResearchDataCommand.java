/*
 * Builds "gR" research requests identified by the combo's full name. create adds the viewport
 * height and base font size, while build sends a provider number as the research type with the
 * font size. Both assign the message id before returning.
 */
package contract;

import messages.Message2;
import messages.core.FixTags;

public class ResearchDataCommand extends Message2 {

	public ResearchDataCommand() {

		super("gR");
	}


	public static Message2 create(final ComboContract combo, final int viewportHeight, final int baseHtmlFontSize) {

		ResearchDataCommand command = new ResearchDataCommand() {

			@Override
			public void appendBody(StringBuffer msg) {

				FixTags.conidex.append(msg, combo.getFullName());
				FixTags.viewportHeight.append(msg, viewportHeight);
				FixTags.baseHtmlFontSize.append(msg, baseHtmlFontSize);
			}
		};
		command.assignId();
		return command;
	}


	/**
	 * Asks for the research page of a contract from one provider, rendered at the font size given.
	 */
	public static Message2 build(final ComboContract combo, final int provider, final int baseHtmlFontSize) {

		ResearchDataCommand command = new ResearchDataCommand() {

			@Override
			public void appendBody(StringBuffer msg) {

				FixTags.conidex.append(msg, combo.getFullName());
				// The provider number is sent as its decimal string.
				FixTags.contractResearchType.append(msg, String.valueOf(provider));
				FixTags.baseHtmlFontSize.append(msg, baseHtmlFontSize);
			}
		};
		command.assignId();
		return command;
	}

}
