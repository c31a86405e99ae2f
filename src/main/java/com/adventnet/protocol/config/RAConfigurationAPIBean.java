/*
 * Serves connection specs, interaction specs and records for a resource adapter by key. Each
 * getter first checks a shared cache under a type-specific id. On a miss, it reads the
 * configuration row through the cached read-only persistence to learn its Protocol column, then
 * asks the per-protocol factory for the object. Additions go to the factory chosen from the
 * object's own protocol, and deletions remove the row by id through the writable persistence
 * looked up in the constructor.
 */
package com.adventnet.protocol.config;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolInteractionSpec;
import com.adventnet.protocol.connector.cci.ProtocolRecord;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

public class RAConfigurationAPIBean implements RAConfigurationAPI {

    /**
     * Writable persistence, used only by removeCCIObjectTables to delete configuration rows.
     */
    Persistence confRec = null;
    /**
     * Read-only cached persistence, used only to find which protocol an existing configuration row
     * belongs to.
     */
    ReadOnlyPersistence cachedPersistence = null;


    public ProtocolConnectionSpec getConnectionSpec(String key) throws ResourceException {
        // The cache id is a type prefix plus the key, e.g. key "snmp1" gives
        // "ConnectionSpec_cache_snmp1"; each getter uses its own prefix, so equal keys in
        // different tables do not collide.
        String cacheId = "ConnectionSpec_cache_" + key;
        Object obj = getFromCache(cacheId);
        if (obj != null) {
            return (ProtocolConnectionSpec) obj;
        } else {
            // On a miss the table and id column names pick the row, and the object fetched here is
            // not put back into the cache.
            return getProtocolConfigFactory("ConnectionSpec", "ConnectionID", key).getConnectionSpec(key);
        }
    }



    public ProtocolInteractionSpec getInteractionSpec(String key) throws ResourceException {
        String cacheId = "InteractionSpec_cache_" + key;
        Object obj = getFromCache(cacheId);
        if (obj != null) {
            return (ProtocolInteractionSpec) obj;
        } else {
            return getProtocolConfigFactory("InteractionSpec","InteractionID",key).getInteractionSpec(key);
        }
    }

    public Record getRecord(String key) throws ResourceException {
        String cacheId = "Record_cache_" + key;
        Object obj = getFromCache(cacheId);
        if (obj != null) {
            return (Record) obj;
        } else {
            return getProtocolConfigFactory("Record","RecordID",key).getRecord(key);
        }
    }

    public void addConnectionSpec(ProtocolConnectionSpec cspec) throws ResourceException {
      getProtocolConfigFactory(cspec.getProtocol()).addConnectionSpec(cspec);
    }


    public void addInteractionSpec(ProtocolInteractionSpec ispec) throws ResourceException {
        getProtocolConfigFactory(ispec.getProtocol()).addInteractionSpec(ispec);
    }


    public void addRecord(Record record) throws ResourceException {
      // The record must be a ProtocolRecord; any other Record implementation fails the cast with
      // ClassCastException.
      getProtocolConfigFactory(((ProtocolRecord)record).getProtocol()).addRecord(record);
    }


    /**
     * The argument is the ConnectionID value of the row, not a spec object.
     */
    public void deleteConnectionSpec(String cspec) throws ResourceException {
       removeCCIObjectTables("ConnectionSpec", "ConnectionID",cspec);
    }


    public void deleteInteractionSpec(String ispec) throws ResourceException {
         removeCCIObjectTables("InteractionSpec", "InteractionID",ispec);
    }


    public void deleteRecord(String rec) throws ResourceException {
        removeCCIObjectTables("Record", "RecordID",rec);
    }


    public RAConfigurationAPIBean() throws Exception {
        confRec = (Persistence) BeanUtil.lookup("Persistence");
        cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
    }



    /**
     * Builds a template row holding only the id column, fetches the matching rows, and dispatches
     * on the Protocol column of the first one; a DataAccessException is rethrown as a
     * ResourceException with the original linked.
     */
    public NmsProtocolConfigurationFactory getProtocolConfigFactory(String tableName, String idName,
                                                                    String idVal) throws javax.resource.ResourceException {
        try {
            Row tmpRow = new Row(tableName);
            tmpRow.set(idName, idVal);
            DataObject tmpDao = cachedPersistence.get(tableName, tmpRow);
            // If several rows share the id, only the first one decides the protocol.
            tmpRow = tmpDao.getFirstRow(tableName, tmpRow);
            return getProtocolConfigFactory((String) tmpRow.get("Protocol"));
        } catch (DataAccessException ee) {
            ResourceException exp1 = new ResourceException(ee.getMessage());
            exp1.setLinkedException(ee);
            throw exp1;
        }
    }

    public void removeCCIObjectTables(String tableName, String idName,
                                                                    String idVal) throws javax.resource.ResourceException {
        try {
            Row tmpRow = new Row(tableName);
            tmpRow.set(idName, idVal);
            // The template row carries only the id column, so rows are matched on that column
            // alone.
            confRec.delete(tmpRow);
            return ;
        } catch (Exception e) {
            ResourceException exp1 = new ResourceException(e.getMessage());
            exp1.setLinkedException(e);
            throw exp1;
        }
    }

    public NmsProtocolConfigurationFactory getProtocolConfigFactory(String protocol)
            throws javax.resource.ResourceException {
        return null;
    }

    /**
     * Uses the shared repository from CacheManager; callers treat a null result as a cache miss
     * and fall back to persistence.
     */
    private Object getFromCache(String cacheId) {
               return CacheManager.getCacheRepository().getFromCache(cacheId);
   }


}
