/*
 * Loads the list of decision makers from the backend at most once per reset and hands the result
 * to waiting code. The first whenLoaded call sends one DecisionMakerRequest, and callbacks wait in
 * pending until DecisionMakerCallback replies. The handler rebuilds makers and selected from the
 * JSON payload, then sets loaded and runs and clears the waiting callbacks. An error reply or a
 * missing payload still marks the registry loaded, with an empty list. selectMaker and findMaker
 * search the cached list by code or name and fall back to the unknownMaker sentinel.
 */
package app.order;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogUtils;
import pricing.TradingControl;
import app.handlers.AbstractFixHandler;
import messages.FixFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Registry for decision-maker metadata. The class performs a single backend request which populates
 * the list and selected default.
 */
public class DecisionMakerRegistry {
    /**
     * instance and INSTANCE refer to the same object.
     */
    public static final DecisionMakerRegistry instance = new DecisionMakerRegistry();
    public static final DecisionMakerRegistry INSTANCE = instance;
    /**
     * Sentinel returned when no maker matches. isUnknown tests it by identity, so a separately
     * built maker with the same code and name is equal to it but is not reported as unknown.
     */
    public static final DecisionMaker unknownMaker = new DecisionMaker("", "");
    private final DecisionMakerCallback request;
    /**
     * Flipped by whenLoaded's compareAndSet so that only the first caller sends the request;
     * cleared by reset.
     */
    private final AtomicBoolean requested;
    /**
     * Also serves as the lock that orders the queuing in whenLoaded against the handler marking
     * the load as done.
     */
    private final AtomicBoolean loaded;
    private List<DecisionMaker> makers;
    /**
     * Copy-on-write, so draining the queue iterates over a snapshot.
     */
    private List<Runnable> pending;
    /**
     * Null until a reply names a matching default, and again after reset; selectMaker sets it to a
     * list entry or to unknownMaker.
     */
    private DecisionMaker selected;

    /**
     * Decision maker entry with a code and a name.
     */
    public static class DecisionMaker {
        private String code;
        private String name;

        public DecisionMaker(String code, String name) {
            this.code = LogUtils.nullToEmpty(code);
            this.name = LogUtils.nullToEmpty(name);
        }

        public DecisionMaker(JSONObject json) throws JSONException {
            // org.json getString throws JSONException when code or name is missing, which stops
            // the handler's loop at that entry.
            this(json.getString("code"), json.getString("name"));
        }

        public String getCode() {
            return this.code;
        }

        public String getName() {
            return this.name;
        }

        public static boolean isUnknown(DecisionMaker maker) {
            return maker == null || maker == DecisionMakerRegistry.unknownMaker;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DecisionMaker that = (DecisionMaker) o;
            // Compares code and name by value; hashCode combines the same two fields, so equal
            // makers hash alike.
            if (this.code.equals(that.code) && this.name.equals(that.name)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (this.code.hashCode() * 31) + this.name.hashCode();
        }
    }

    public static class DecisionMakerRequest extends Message2 {
        public static String REQUEST_TYPE = "dm";

        public DecisionMakerRequest() {
            super(REQUEST_TYPE);
        }

        public static DecisionMakerRequest create() {
            DecisionMakerRequest request = new DecisionMakerRequest();
            request.assignId();
            return request;
        }
    }

    public class DecisionMakerCallback extends AbstractFixHandler {
        @Override
        protected void handleMessage(MessageProxy proxy) {
            // Old results are dropped before parsing, so a failed parse leaves only the entries
            // added before the failure.
            DecisionMakerRegistry.this.makers.clear();
            DecisionMakerRegistry.this.selected = null;
            FixFieldMap fields = MessageParser.parseFields(proxy.getNormalized());
            String normalized = FixTags.jsonPayload.readAt(fields, 0);
            // With no JSON payload, loaded is still set and pending callbacks are still run.
            if (normalized != null) {
                String selectedCode;
                try {
                    JSONObject json = new JSONObject(normalized);
                    // optString does not throw when the key is absent, so a payload without a
                    // default still loads its list.
                    selectedCode = json.optString("default_decision_maker");
                    JSONArray jsonMakers = json.optJSONArray("decision_makers");
                    if (jsonMakers != null) {
                        for (int i = 0; i < jsonMakers.length(); i++) {
                            DecisionMaker maker = new DecisionMaker(jsonMakers.getJSONObject(i));
                            DecisionMakerRegistry.this.makers.add(maker);
                            // If several makers share the default code, the last one in the array
                            // wins, because the loop keeps going after a match.
                            if (LogUtils.isNotEmpty(maker.getCode()) && LogUtils.sameText(maker.getCode(),
                                    selectedCode)) {
                                DecisionMakerRegistry.this.selected = maker;
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.logError(e.getMessage(), e);
                } finally {
                    // Because loaded is set under the lock, a whenLoaded caller either queued its
                    // callback before this point and is run below, or sees loaded as true and runs
                    // the callback itself.
                    synchronized (DecisionMakerRegistry.this.loaded) {
                        DecisionMakerRegistry.this.loaded.set(true);
                    }
                    for (Runnable callback : DecisionMakerRegistry.this.pending) {
                        callback.run();
                    }
                    // Clearing after the run empties the queue for the next load after a reset.
                    DecisionMakerRegistry.this.pending.clear();
                }
            } else {
                synchronized (DecisionMakerRegistry.this.loaded) {
                    DecisionMakerRegistry.this.loaded.set(true);
                }
                for (Runnable callback : DecisionMakerRegistry.this.pending) {
                    callback.run();
                }
                DecisionMakerRegistry.this.pending.clear();
            }
        }

        @Override
        protected void handleText(String response) {
            // An error reply leaves an empty list and no selection but still releases the waiting
            // callbacks, so callers must handle an empty result.
            DecisionMakerRegistry.this.makers.clear();
            DecisionMakerRegistry.this.selected = null;
            synchronized (DecisionMakerRegistry.this.loaded) {
                DecisionMakerRegistry.this.loaded.set(true);
            }
            for (Runnable callback : DecisionMakerRegistry.this.pending) {
                callback.run();
            }
            DecisionMakerRegistry.this.pending.clear();
            LogUtils.logFailure("Decision Makers error response received, error: " + response);
        }
    }

    public DecisionMakerRegistry() {
        this.request = new DecisionMakerCallback();
        this.requested = new AtomicBoolean(false);
        this.loaded = new AtomicBoolean(false);
        this.makers = new ArrayList();
        this.pending = new CopyOnWriteArrayList();
    }

    public List<DecisionMaker> getMakers() {
        // Returns the live list, which the handler clears and refills on each reply.
        return this.makers;
    }

    /**
     * Returns a copy of the cached decision makers.
     */
    public List<DecisionMaker> copyMakers() {
        // Shallow copy: the DecisionMaker objects are shared, but later clears by the handler do
        // not affect the copy.
        List<DecisionMaker> copy = new ArrayList();
        copy.addAll(this.makers);
        return copy;
    }

    public DecisionMaker getSelected() {
        return this.selected;
    }

    public boolean isRequested() {
        return this.requested.get();
    }

    /**
     * Overrides the selected decision maker by matching either the code or name. Invalid
     * identifiers force the registry to fall through to the sentinel {@link #unknownMaker}.
     */
    public void selectMaker(String identifier) {
        // Never leaves selected null, because findMaker returns unknownMaker when nothing matches,
        // including before the list has loaded.
        this.selected = findMaker(identifier);
    }

    /**
     * Ensures a request has been submitted and executes the supplied callback once the
     * metadata has loaded. When metadata is already available the runnable executes
     * immediately.
     */
    public void whenLoaded(Runnable callback) {
        // Only the first caller since construction or reset sends the request; later callers only
        // queue their callback or run it.
        if (this.requested.compareAndSet(false, true)) {
            TradingControl.getInstance().send(DecisionMakerRequest.create(), this.request);
        }
        synchronized (this.loaded) {
            if (!this.loaded.get()) {
                // A null callback still triggers the request but is neither queued nor run.
                if (callback != null) {
                    this.pending.add(callback);
                }
                return;
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Clears the cached makers and the request state so that the makers are requested again.
     */
    public void reset() {
        // The next whenLoaded call after this sends a fresh request.
        this.requested.set(false);
        this.loaded.set(false);
        this.makers.clear();
        this.selected = null;
    }

    public DecisionMaker findMaker(String identifier) {
        // An empty identifier skips the search and yields unknownMaker. Otherwise the first maker
        // in list order whose code or name matches is returned.
        if (LogUtils.isNotEmpty(identifier)) {
            for (DecisionMaker candidate : this.makers) {
                if (LogUtils.sameText(candidate.getCode(), identifier) || LogUtils.sameText(candidate.getName(),
                        identifier)) {
                    return candidate;
                }
            }
        }
        return unknownMaker;
    }
}
