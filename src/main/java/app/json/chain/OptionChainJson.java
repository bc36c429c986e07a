/*
 * Turns a nested option-chain JSON payload into model objects, three array levels deep.
 * ExpiriesJson turns each "expiries" entry into an ExpiryGroupJson, which turns each "back" entry
 * into an ExpiryJson, which turns each "contracts" entry into a ContractJson. Each constructor
 * hands its source object and field list to writeProperties. toModel then walks the same tree
 * bottom-up, building Contract, ItemGroup and TimedSnapshot objects. Every level shares the
 * nameCodec type key through BaseJson. Child messages are always built with version 1, whatever
 * version their parent got.
 */
package app.json.chain;

import ah.data.model.Contract;
import ah.data.model.ItemGroup;
import ah.data.model.TimedSnapshot;
import app.core.model.JsonMessage;
import app.core.model.JsonProperty;
import app.core.model.TypedKey;
import app.json.fields.OptionChainKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OptionChainJson
{
  /**
   * Type key shared by every message in this class, passed to JsonMessage by BaseJson's
   * constructor.
   */
  public static final TypedKey nameCodec = new TypedKey()
  {
    @Override
    public String getName()
    {
      return "A";
    }
    
    @Override
    public int getVersion()
    {
      return 32;
    }
  };
  
  public static class ContractJson
    extends OptionChainJson.BaseJson
  {
    /**
     * Property order here is the list given to writeProperties, which reads these five keys from
     * the source object.
     */
    private static final JsonProperty<?>[] fields = { OptionChainKeys.conidKey, OptionChainKeys.rdescKey, OptionChainKeys.ldescKey, OptionChainKeys.regularKey, OptionChainKeys.strategyKey };
    private Contract cache;
    
    public ContractJson(int version, JSONObject source)
    {
      super(version);
      writeProperties(source, fields);
    }
    
    /**
     * Builds the Contract once and returns the same instance on later calls.
     */
    public Contract toModel()
    {
      if (cache == null)
      {
        String ldesc = OptionChainKeys.ldescKey.getValue(this);
        String rdesc = OptionChainKeys.rdescKey.getValue(this);
        boolean regular = OptionChainKeys.regularKey.getValue(this).booleanValue();
        String conid = OptionChainKeys.conidKey.getValue(this);
        String strategy = OptionChainKeys.strategyKey.getValue(this);
        cache = new Contract(conid, rdesc, ldesc, regular, strategy);
      }
      return cache;
    }
  }
  
  public static class ExpiryGroupJson
    extends OptionChainJson.BaseJson
  {
    /**
     * backKey lists the per-expiry entries that handleArrayProperty collects into groups.
     */
    private static final JsonProperty<?>[] fields = { OptionChainKeys.expiryKey, OptionChainKeys.backKey };
    private List<OptionChainJson.ExpiryJson> groups;
    private TimedSnapshot cache;
    
    public ExpiryGroupJson(int version, JSONObject source)
    {
      super(version);
      writeProperties(source, fields);
    }
    
    /**
     * Only backKey entries become ExpiryJson children; any other array property goes to the
     * inherited handling.
     */
    @Override
    public void handleArrayProperty(JsonProperty.ArrayProperty field, JSONObject source)
    {
      if (field == OptionChainKeys.backKey)
      {
        OptionChainJson.ExpiryJson expiry = new OptionChainJson.ExpiryJson(1, source);
        getGroups().add(expiry);
      }
      else
      {
        super.handleArrayProperty(field, source);
      }
    }
    
    /**
     * Converts each collected ExpiryJson in arrival order, then pairs the list with the "expiry"
     * long. The result is cached, so entries added after the first call are not reflected.
     */
    public TimedSnapshot toModel()
    {
      if (cache == null)
      {
        List<ItemGroup> groups = new ArrayList();
        for (OptionChainJson.ExpiryJson json : getGroups()) {
          groups.add(json.toModel());
        }
        long expiry = OptionChainKeys.expiryKey.getValue(this).longValue();
        cache = new TimedSnapshot(expiry, groups);
      }
      return cache;
    }
    
    /**
     * Lazily creates the list so toModel still works, giving an empty group list, when no "back"
     * entries arrived.
     */
    private List<OptionChainJson.ExpiryJson> getGroups()
    {
      if (groups == null) {
        groups = new ArrayList();
      }
      return groups;
    }
  }
  
  public static class ExpiriesJson
    extends OptionChainJson.BaseJson
  {
    private static final JsonProperty<?>[] fields = { OptionChainKeys.expiriesKey };
    private List<OptionChainJson.ExpiryGroupJson> expiries;
    
    public ExpiriesJson(int version, JSONObject source)
    {
      super(version);
      writeProperties(source, fields);
    }
    
    /**
     * Each expiriesKey entry becomes its own ExpiryGroupJson child, kept in arrival order.
     */
    @Override
    public void handleArrayProperty(JsonProperty.ArrayProperty field, JSONObject source)
    {
      if (field == OptionChainKeys.expiriesKey)
      {
        OptionChainJson.ExpiryGroupJson expiry = new OptionChainJson.ExpiryGroupJson(1, source);
        getExpiries().add(expiry);
      }
      else
      {
        super.handleArrayProperty(field, source);
      }
    }
    
    /**
     * Unlike the other levels this result is not cached: each call builds a new list, though the
     * snapshots inside are the children's cached instances.
     */
    public List<TimedSnapshot> toModel()
    {
      List<TimedSnapshot> data = new ArrayList();
      for (OptionChainJson.ExpiryGroupJson json : getExpiries()) {
        data.add(json.toModel());
      }
      return data;
    }
    
    private List<OptionChainJson.ExpiryGroupJson> getExpiries()
    {
      if (expiries == null) {
        expiries = new ArrayList();
      }
      return expiries;
    }
  }
  
  public static class ExpiryJson
    extends OptionChainJson.BaseJson
  {
    private static final JsonProperty<?>[] fields = { OptionChainKeys.expiryDateKey, OptionChainKeys.contractsKey, OptionChainKeys.descKey };
    private List<OptionChainJson.ContractJson> contracts;
    private ItemGroup cache;
    
    public ExpiryJson(int version, JSONObject source)
    {
      super(version);
      writeProperties(source, fields);
    }
    
    /**
     * Contract entries are collected in order; other array properties fall through to the
     * inherited handling.
     */
    @Override
    public void handleArrayProperty(JsonProperty.ArrayProperty field, JSONObject source)
    {
      if (field == OptionChainKeys.contractsKey)
      {
        OptionChainJson.ContractJson contract = new OptionChainJson.ContractJson(1, source);
        getContracts().add(contract);
      }
      else
      {
        super.handleArrayProperty(field, source);
      }
    }
    
    /**
     * Uses expiryDateKey, a separate instance from expiryKey, so the identity checks at each level
     * stay distinct. Contracts keep their JSON order inside the cached ItemGroup.
     */
    public ItemGroup toModel()
    {
      if (cache == null)
      {
        List<Contract> contracts = new ArrayList();
        for (OptionChainJson.ContractJson contract : getContracts()) {
          contracts.add(contract.toModel());
        }
        long expiry = OptionChainKeys.expiryDateKey.getValue(this).longValue();
        String desc = OptionChainKeys.descKey.getValue(this);
        cache = new ItemGroup(contracts, desc, expiry);
      }
      return cache;
    }
    
    private List<OptionChainJson.ContractJson> getContracts()
    {
      if (contracts == null) {
        contracts = new ArrayList();
      }
      return contracts;
    }
  }
  
  /**
   * Common base that fixes the type key to nameCodec and passes false as the third JsonMessage
   * argument for every message here.
   */
  private static abstract class BaseJson
    extends JsonMessage
  {
    BaseJson(int version)
    {
      super(nameCodec, version, false);
    }
    
    @Override
    public TypedKey getType()
    {
      return getType2();
    }
  }
}
