/*
 * Carries include, exclude and prompt lists with order parameters, either built locally or read
 * from a reply message, and writes them back into a ScanRequest. The message constructor splits
 * the list fields on the shared separator. It wraps the options, the first prompt and the
 * decision-maker value in a ChevronDrawable. writeParameters emits that object's warnings, text
 * and options as separate fields. buildFlags packs two booleans into the flags value written under
 * the shown tag.
 */
package app.order;

import java.util.ArrayList;
import java.util.List;

import pricing.IdRegistry;
import messages.MessageConstants;
import messages.MessageProxy;
import messages.core.FixTags;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;

/**
 * Order details read from a message: included/excluded lists, prompts and an optional
 * decision-maker value. Provides helpers for writing the details to a request.
 */
public class OrderDetails {
    public static final String separator = MessageConstants.LIST_SEPARATOR;
    private final Long contractId;
    private final String symbol;
    private final List<String> excludes = new ArrayList();
    private final List<String> includes = new ArrayList();
    private final List<String> prompts = new ArrayList();
    private final ChevronDrawable parameters;
    /**
     * Stays 0 when built from a message; only the first constructor sets it.
     */
    private int flags;
    private final String decisionMaker;
    private boolean outsideRth;

    public OrderDetails(String symbol, Long contractId, String options, int flags) {
        this.symbol = symbol;
        this.contractId = contractId;
        this.parameters = new ChevronDrawable(options);
        this.flags = flags;
        this.decisionMaker = null;
    }

    public OrderDetails(MessageProxy proxy) {
        this.symbol = FixTags.requestId.readValue(proxy.getFields());
        this.contractId = FixTags.orderId.readValue(proxy.getFields());
        this.outsideRth = FixTags.advancedPrompt.readValue(proxy.getFields());
        String options = FixTags.warningMessage.readValue(proxy.getFields());
        // The same options string both fills includes and becomes the first argument of
        // parameters.
        this.includes.addAll(StringUtils.splitToList(options, separator));
        this.prompts.addAll(StringUtils.splitToList(FixTags.text.readValue(proxy.getFields()), separator));
        String text = FixTags.url.readValue(proxy.getFields());
        // Excludes are split only when the url field has text; the other lists are split
        // unconditionally.
        if (!LogUtils.isEmpty(text)) {
            this.excludes.addAll(StringUtils.splitToList(text, separator));
        }
        this.decisionMaker = FixTags.messageOptions.readValue(proxy.getFields());
        this.parameters = new ChevronDrawable(options, !this.prompts.isEmpty() ? this.prompts.get(0) : null,
                this.decisionMaker);
        // Every include is registered with IdRegistry as a side effect of parsing.
        IdRegistry.registerAll(this.includes);
    }

    public Long getContractId() {
        return this.contractId;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public List<String> getExcludes() {
        return this.excludes;
    }

    public List<String> getPrompts() {
        return this.prompts;
    }

    public List<String> getIncludes() {
        return this.includes;
    }

    public boolean hasDecisionMaker() {
        return StringUtils.hasPipeField(this.decisionMaker);
    }

    public boolean isOutsideRth() {
        return this.outsideRth;
    }

    public StringVector getParameterList() {
        // Splits on ';', unlike the list fields, which use separator.
        return StringUtils.splitToStrings(this.parameters.getOptions(), ";");
    }

    public void writeTo(ScanRequest request) {
        request.add(FixTags.requestId.toValue(this.symbol));
        request.add(FixTags.orderId.write(this.contractId));
        request.add(FixTags.shown.write(this.flags));
        if (this.parameters != null) {
            writeParameters(request, this.parameters);
        }
    }

    public static void writeParameters(ScanRequest request, ChevronDrawable parameters) {
        String options = parameters.getWarnings();
        // Each of the three fields is written only when its text is not empty, so absent parts add
        // nothing to the request.
        if (LogUtils.isNotEmpty(options)) {
            request.add(FixTags.warningMessage.toValue(options));
        }
        String text = parameters.getText();
        if (LogUtils.isNotEmpty(text)) {
            request.add(FixTags.text.toValue(text));
        }
        String decisionMaker = parameters.getOptions();
        if (LogUtils.isNotEmpty(decisionMaker)) {
            request.add(FixTags.messageOptions.toValue(decisionMaker));
        }
    }

    /**
     * Bit 2 marks includeExcludes and bit 1 marks forceOutsideRth: both true gives 3, only
     * forceOutsideRth gives 1, and neither gives 0.
     */
    public static int buildFlags(boolean includeExcludes, boolean forceOutsideRth) {
        int flags = 0;
        if (includeExcludes) {
            flags = 0 | 2;
        }
        if (forceOutsideRth) {
            return flags | 1;
        }
        return flags;
    }
}
