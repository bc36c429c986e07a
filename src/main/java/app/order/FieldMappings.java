/*
 * Builds the field set of a ScanRequest from a ContractDetails, and also copies the same fields
 * out of an incoming message. Each public static FieldMapping adds itself to one shared registry
 * through register when it is constructed, so the order of declaration fixes the order in which
 * populate and populateFromMessage visit them. Each mapping pairs a FIX tag definition with a
 * convert that reads one ContractDetails getter and wraps the value in that tag. populate keeps
 * only non-null results, while populateFromMessage skips convert and copies whatever the message
 * already carries for each registered tag.
 */
package app.order;

import app.LogUtils;
import app.ObjectVector;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTag;
import messages.core.FixTags;
import pricing.AllowedFeatures;

public class FieldMappings {
	/**
	 * The registry fills during static initialization. It must stay declared above the mapping
	 * fields: each mapping's constructor calls register while the class initializes, and static
	 * fields initialize in source order.
	 */
	private static final ObjectVector mappings = new ObjectVector();

	public static final FieldMapping conidexMapping = new FieldMapping("conidex", FixTags.conidex) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.conidex.createTag(detail.getLocalSymbol());
		}
	};

	public static final FieldMapping sideMapping = new FieldMapping("side", FixTags.side) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			// The security type is a Character that may be null. When it is null, convert returns
			// null, so populate adds no side field; otherwise the tag is built by parsing its
			// one-character string.
			Character side = detail.getSecurityType();
			return side != null ? FixTags.side.parseValue(String.valueOf(side)) : null;
		}
	};

	public static final FieldMapping accountMapping = new FieldMapping("account", FixTags.account) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.account.createTag(detail.getSymbol());
		}
	};

	public static final FieldMapping sizeMapping = new FieldMapping("size", FixTags.size) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.size.createTag(detail.getStrike());
		}
	};

	public static final FieldMapping tifMapping = new FieldMapping("tif", FixTags.tif) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.tif.createTag(detail.getDescription());
		}
	};

	public static final FieldMapping typeMapping = new FieldMapping("type", FixTags.orderType) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.orderType.createTag(detail.getCurrency());
		}
	};

	public static final FieldMapping displaySizeMapping = new FieldMapping("display size", FixTags.displaySize) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			// The multiplier goes through LogUtils.toInteger before it is wrapped, so the display
			// size tag is built from that converted value and not from the raw multiplier.
			return FixTags.displaySize.createTag(LogUtils.toInteger(detail.getMultiplier()));
		}
	};

	public static final FieldMapping limitPriceMapping = new FieldMapping("limit price", FixTags.limitPriceDecimal) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			// Limit and stop prices use the decimal tag variants, filled from the bid and ask
			// getters; OrderFields reads the plain price tags instead.
			return FixTags.limitPriceDecimal.createTag(detail.getBid());
		}
	};

	public static final FieldMapping stopPriceMapping = new FieldMapping("stop price", FixTags.stopPriceDecimal) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.stopPriceDecimal.createTag(detail.getAsk());
		}
	};

	public static final FieldMapping offsetAmountMapping = new FieldMapping("offset amount", FixTags.offsetAmount) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.offsetAmount.createTag(detail.getLast());
		}
	};

	public static final FieldMapping offsetPercentMapping = new FieldMapping("offset percent", FixTags.offsetPct) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.offsetPct.createTag(detail.getHigh());
		}
	};

	public static final FieldMapping trailingAmountMapping = new FieldMapping("trailing amount", FixTags.trailingAmount) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.trailingAmount.createTag(detail.getLow());
		}
	};

	public static final FieldMapping trailingAmountUnitMapping = new FieldMapping("trailing amount unit", FixTags.trailingAmountUnit) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.trailingAmountUnit.createTag(detail.getSector());
		}
	};

	public static final FieldMapping startTimeMapping = new FieldMapping("start time", FixTags.startTime) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.startTime.createTag(detail.getExchange());
		}
	};

	public static final FieldMapping endTimeMapping = new FieldMapping("end time", FixTags.endTime) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.endTime.createTag(detail.getPrimaryExchange());
		}
	};

	public static final FieldMapping outsideRthMapping = new FieldMapping("outside_rth", FixTags.outsideRth) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.outsideRth.createTag(detail.isHalted());
		}
	};

	public static final FieldMapping optionAcctMapping = new FieldMapping("option_acct", FixTags.optionAcct) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.optionAcct.createTag(detail.getVenueCode());
		}
	};

	public static final FieldMapping localOrderIdMapping = new FieldMapping("local order id", FixTags.localOrderId) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.localOrderId.createTag(detail.getTradingClass());
		}
	};

	public static final FieldMapping parentOrderIdMapping = new FieldMapping("parent order id", FixTags.parentOrderId) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.parentOrderId.createTag(detail.getGroup());
		}
	};

	public static final FieldMapping toolIdMapping = new FieldMapping("tool id", FixTags.toolId) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.toolId.createTag(detail.getLabel());
		}
	};

	public static final FieldMapping orderIdMapping = new FieldMapping("order id", FixTags.orderId) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.orderId.createTag(detail.getContractId());
		}
	};

	public static final FieldMapping modifyChildrenMapping = new FieldMapping("modify_children", FixTags.modifyChildren) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.modifyChildren.createTag(detail.isTradable());
		}
	};

	public static final FieldMapping orderExtraAttributesMapping = new FieldMapping("order extra attributes", FixTags.orderExtraAttributes) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			// bit 1: shortable flag, bit 2: midprice order whose limit is the maximum double
			long extraAttribs = 0L;
			// Example: shortable true, plus type MIDPRICE with a bid at the maximum double, gives
			// 1 | 2 = 3. Shortable alone gives 1. Neither gives 0, which is passed on as null
			// rather than as a zero value.
			if ((detail.isShortable() != null) && (detail.isShortable().booleanValue())) {
				extraAttribs |= 1L;
			}
			// Bit 2 is considered only when the currency getter holds the MIDPRICE order type
			// name, so a maximum bid under any other type sets nothing.
			if (LogUtils.isSameValue(detail.getCurrency(), OrderType.MIDPRICE.getName())) {
				if ((detail.getBid() != null) && (detail.getBid().doubleValue() == 1.7976931348623157E308D)) {
					extraAttribs |= 2L;
				}
			}
			return FixTags.orderExtraAttributes.createTag(extraAttribs > 0L ? new Long(extraAttribs) : null);
		}
	};

	public static final FieldMapping limitPriceOffsetMapping = new FieldMapping("limit price offset", FixTags.limitPriceOffset) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.limitPriceOffset.createTag(detail.getBeta());
		}
	};

	public static final FieldMapping allocationMethodMapping = new FieldMapping("allocation method", FixTags.allocationMethod) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.allocationMethod.createTag(detail.getCategory());
		}
	};

	public static final FieldMapping allocationPctChangeMapping = new FieldMapping("allocation pct. change", FixTags.allocationPercentage) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.allocationPercentage.createTag(detail.getMinTick());
		}
	};

	public static final FieldMapping orderOriginMapping = new FieldMapping("order_origin", FixTags.orderOrigin) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.orderOrigin.createTag(detail.getExchangeName());
		}
	};

	public static final FieldMapping muniComplianceMapping = new FieldMapping("muni_compliance_str", FixTags.muniComplianceStr) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.muniComplianceStr.createTag(detail.getExchangeCode());
		}
	};

	public static final FieldMapping decisionMakerMapping = new FieldMapping("decision_maker", FixTags.decisionMaker) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			return FixTags.decisionMaker.createTag(detail.getNote());
		}
	};

	public static final FieldMapping usePriceManagementAlgoMapping = new FieldMapping("use_price_management_algo", FixTags.usePriceManagementAlgo) {
		@Override
		protected FixTag convert(ContractDetails detail) {
			// When the price algorithm feature is disabled, the mapping yields null, so populate
			// adds no field for it.
			return AllowedFeatures.priceAlgoFlag.isEnabled(false) ? FixTags.usePriceManagementAlgo.createTag(detail.isEligible()) : null;
		}
	};

	/**
	 * Called from the FieldMapping constructor. Duplicates are not filtered, so a second mapping
	 * for the same tag makes both of them run.
	 */
	public static void register(FieldMapping fieldMapping) {
		mappings.add(fieldMapping);
	}

	/**
	 * Walks the registry in registration order, converts the source through each mapping and adds
	 * every non-null tag to result.
	 */
	public static void populate(ContractDetails source, ScanRequest result) {
		int count = mappings.size();
		// The size is read once before the loop, so a mapping registered during this call would
		// not be visited.
		for (int i = 0; i < count; i++) {
			FieldMapping fieldMapping = (FieldMapping) mappings.get(i);
			FixTag fixTag = fieldMapping.convert(source);
			if (fixTag != null) {
				result.addField(fixTag);
			}
		}
	}

	/**
	 * Unlike populate, this copies tag values straight from the message's field map, and only for
	 * registered tags that isSetIn reports as present; tags the message carries but no mapping
	 * names are ignored.
	 */
	public static void populateFromMessage(MessageProxy message, ScanRequest result) {
		FixFieldMap fields = message.getFields();
		int count = mappings.size();
		for (int i = 0; i < count; i++) {
			FieldMapping fieldMapping = (FieldMapping) mappings.get(i);
			FixTags.FixTag field = fieldMapping.getField();
			if (field.isSetIn(fields)) {
				// readTagValue reads the tag from the message fields, so the added field carries
				// the message's value and not a converted one.
				result.addField(field.readTagValue(fields));
			}
		}
	}
}
