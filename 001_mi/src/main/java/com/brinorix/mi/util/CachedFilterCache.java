/*
 * Serves the value rows of cached report filters and their query definitions from a process-wide
 * singleton of LRU caches. getCachedFilter and getCachedFilterQuery first resolve a
 * FilterDefinition, kept in metaFilterCache, that describes the filter's chain of levels. They
 * then either parse a stored XML document or read CachedFilterValue rows, joined in SQL or level
 * by level in Java and narrowed to the user's authorised access-filter values. Results are cached
 * under keys whose form depends on CacheMethod, guarded by per-key locks, tracked per view filter
 * group and trimmed by buildFilterResult. Removal clears linked group keys and notifies other
 * cluster nodes.
 */
package com.brinorix.mi.util;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.CachedFilterProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.pool.DBType;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LRUCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.XMLUtil;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * In-memory cache of cached filter values and cached filter queries
 * 
 * Structure: - CacheEntry - cache entry value is a CachedFilter (or CachedFilterQuery) object
 * 
 * Config 1: CacheMethod.CACHE_BY_USER: - access filtered values are cached per user and client reference
 * 
 * Config 2: CacheMethod.CACHE_BY_SOURCEFILTERCODE - values are cached per combination of authorised access filter values
 * 
 * Config 3: CacheMethod.NO_CACHE - no caching - ie. always load from db
 */
public class CachedFilterCache {
    private static String rcsId = "$Id: CachedFilterCache.java,v 1.39 2014/05/26 02:54:39 devuser Exp $";
    private static Logger log = Logger.getLogger(CachedFilterCache.class);

    /**
     * Set once by initialise and returned by getInstance; both are synchronized on the class, so
     * two threads cannot each build an instance.
     */
    private static CachedFilterCache instance = null;

    /**
     * Defaults that initialise substitutes when an argument is null or negative; getInstance also
     * passes them when initialise has not been called first.
     */
    private static final CacheMethod defaultCacheMethod = CacheMethod.CACHE_BY_USER;
    private static final FilterValueJoinMethod defaultJoinMethod = FilterValueJoinMethod.DATABASE;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, the age limit handed to both the value cache
     * and the query cache.
     */
    private static final long defaultCacheTimeout = 1000 * 60 * 60 * 24; // cached filter 1 day,
    private static final long defaultMetaTimeout = 1000 * 60 * 60 * 24; // meta filter 1 day
    /**
     * Maximum entry count shared by filterCache and filterQueryCache; defaultMetaSize plays the
     * same role for both meta caches.
     */
    private static final int defaultCacheSize = 100;
    private static final int defaultMetaSize = 1000;
    /**
     * Stored in batchSize and returned by getBatchSize; unlike the cache sizes, initialise also
     * falls back to it when it is given zero.
     */
    private static final int defaultBatchSize = 100;

    /**
     * Chooses how getCachedFilter keys and stores results for definitions with access filters.
     * NO_CACHE stores nothing, CACHE_BY_USER keys on user and client reference, and
     * CACHE_BY_SOURCEFILTERCODE keys on each combination of authorised access values, so users
     * with equal rights share entries.
     */
    public static enum CacheMethod {
        NO_CACHE, CACHE_BY_USER, CACHE_BY_SOURCEFILTERCODE;
    }

    /**
     * Fixed at initialise. DATABASE reads the whole level chain with one SQL statement of self
     * joins on CachedFilterValue; JAVA issues one query per level and rebuilds the rows in memory
     * from parent row ids.
     */
    public static enum FilterValueJoinMethod {
        DATABASE, JAVA;
    }

    /**
     * Cache entry entity
     */
    private class CacheEntry {
        /**
         * A CachedFilter in filterCache or a CachedFilterQuery in filterQueryCache; it stays null
         * for entries marked empty.
         */
        Object value;
        long created;
        /**
         * Updated on each cache hit in this class, while created is set once when the entry is
         * built.
         */
        long lastAccessed;
        /**
         * Matters only for query entries: false when the document was parsed without values, which
         * makes the next request that wants values parse the document again.
         */
        boolean hasValues;
        /**
         * Set by the CACHE_BY_SOURCEFILTERCODE path for an authorised combination that matched no
         * rows, so a repeat request neither reloads that combination nor adds rows for it.
         */
        boolean empty;
        /**
         * Copied from the definition's view filter group. When non-null, the key is also listed in
         * viewLevelEntries, and removing or evicting the entry flushes every key of that group.
         */
        Integer viewGroupId;
    }

    /**
     * Meta filter cache entry
     */
    private class MetaFilterEntry {
        /**
         * Definition built when this filter id was first requested; metaFilterCache keys the entry
         * by that filter id.
         */
        FilterDefinition definition;
        Integer topFilterId; // top filter of the hierarchy containing the filter
        /**
         * Read by getTopFilterIds from metaFilterSetCache before it falls back to scanning the
         * hierarchy.
         */
        HashSet<Integer> filterIds; // top filters of all hierarchies containing the filter
    }

    /**
     * Definition of all filters returned together
     */
    private class FilterDefinition {
        /**
         * Prefix of the database-path cache keys and the CachedFilterId condition of every
         * CachedFilterValue query built here.
         */
        Integer cachedFilterId;
        /**
         * Receives the reportId argument of loadFilterDefinition, which callers here pass as the
         * context's filter group id for the filter. It is copied into the CachedFilter objects
         * built by the load methods and by buildFilterResult.
         */
        Integer reportId;
        /**
         * True when any level carries an access filter code or is a source substitution;
         * getCachedFilter then takes the access-filter branch, which resolves authorised values
         * before loading.
         */
        boolean hasAccessFilters;
        /**
         * Tells buildFilterResult that column 0 of each row holds the substituted source id, which
         * is dropped from the values and returned separately.
         */
        boolean hasSourceSubstitution;
        /**
         * Sorted by FilterIndex in loadFilterDefinition. Code reaches a level as
         * filterBeans[filterIndex - 1], so FilterIndex values are expected to run 1, 2, 3 and so
         * on without gaps.
         */
        CachedFilterBean[] filterBeans;
        /**
         * Built by buildHierarchy. The key is the filter id of each level that is no other level's
         * parent; the value is the FilterIndex list from the root level down to that level.
         */
        HashMap<Integer, ArrayList<Integer>> hierarchy;
        /**
         * Set only for view-level filters; cache entries made from this definition carry it so
         * that a group flush can find them.
         */
        Integer viewFilterGroupId; // view level group flush
        /**
         * When true, loaded values stay as the database strings instead of being converted by each
         * level's data type.
         */
        boolean olap;
        /**
         * Set when any level's type is CACHEDONDEMAND or QUERYONDEMAND; getCachedFilter then loads
         * through CachedFilterProcess and bypasses filterCache.
         */
        boolean onDemand;

        /**
         * Get the filter hierarchy, except source substitution
         */
        public ArrayList<Object> getFilterPath(Integer filterId) {
            // Leaves substitution levels out, so the path lines up with the columns that
            // buildFilterResult returns.
            return getFilterPathWithSubstitutions(filterId, false);
        }

        /**
         * Get the filter hierarchy with or without substitutions
         */
        public ArrayList<Object> getFilterPathWithSubstitutions(Integer filterId, boolean includeSubstitutions) {
            // Walks the level list of the hierarchy found by getTopFilterId from the root down.
            // For each level it adds the access filter code, or else the filter id, and it stops
            // after the level whose filter id equals filterId. Example: levels 10, 20 (code
            // REGION) and 30 in one list give [10, REGION] for filter 20. A skipped substitution
            // level is passed over before the match test, so it never ends the walk.
            ArrayList<Object> path = new ArrayList<Object>();
            Integer filterIdTop = getTopFilterId(filterId);
            ArrayList<Integer> hierarchyList = hierarchy.get(filterIdTop);
            for (int i = 0; i < hierarchyList.size(); i++) {
                CachedFilterBean filt = filterBeans[hierarchyList.get(i) - 1];
                if ("SOURCESUBSTITUTION".equals(filt.getCachedFilterTypeCode())) {
                    // source substitution
                    if (!includeSubstitutions) {
                        continue;
                    }

                }

                if (filt.getAccessFilterCode() != null) {
                    path.add(filt.getAccessFilterCode());
                } else {
                    path.add(filt.getFilterId());
                }

                if ((filterId != null) && (filt.getFilterId().equals(filterId))) {
                    return path;
                }
            }
            return path;
        }

        /**
         * Build the CachedFilter lineage
         */
        public void buildHierarchy() {
            // Runs in three passes. The first collects every FilterIndex that some level names as
            // its parent. The second opens one list per remaining leaf level, keyed by its filter
            // id. The third fills each list by scanning backwards and prepending the leaf and then
            // each parent found. Example: index 1 (root, id 10), index 2 (parent 1, id 20) and
            // index 3 (parent 1, id 30) give {20: [1, 2], 30: [1, 3]}.
            ArrayList<Integer> ignoreFilterIndexes = new ArrayList<Integer>();
            HashMap<Integer, ArrayList<Integer>> map = new HashMap<Integer, ArrayList<Integer>>();
            for (int i = 0; i < filterBeans.length; i++) {
                CachedFilterBean filt = filterBeans[i];
                if ((filt.getParentIndex() != null) && (!ignoreFilterIndexes.contains(filt.getParentIndex()))) {
                    ignoreFilterIndexes.add(filt.getParentIndex());
                }
            }

            for (int i = 0; i < filterBeans.length; i++) {
                CachedFilterBean filt = filterBeans[i];
                if (!ignoreFilterIndexes.contains(filt.getFilterIndex())) {
                    map.put(filt.getFilterId(), new ArrayList<Integer>());
                }
            }

            for (Integer filterId : map.keySet()) {
                Integer lastIndex = null;
                ArrayList<Integer> list = map.get(filterId);
                // The backward scan finds a parent only if it sits before its child in the array,
                // which holds when parents have lower FilterIndex values than their children.
                for (int i = filterBeans.length - 1; i >= 0; i--) {
                    CachedFilterBean filterBean = filterBeans[i];
                    if (lastIndex == null) {
                        if (filterBean.getFilterId().equals(filterId)) {
                            lastIndex = filterBean.getParentIndex();
                            list.add(0, filterBean.getFilterIndex());

                        }
                    } else {
                        if (!filterBean.getFilterIndex().equals(lastIndex)) {
                            continue;
                        }
                        lastIndex = filterBean.getParentIndex();
                        list.add(0, filterBean.getFilterIndex());

                        if (lastIndex == null) {
                            break;
                        }
                    }
                }
            }

            // getTopFilterId, getTopFilterIds and the path methods all read this map, so
            // buildHierarchy must run first, as loadFilterDefinition ensures.
            hierarchy = map;
        }

        /**
         * Get the top filterId configured in this definition
         * 
         * @param filterId
         *            to find top filter for
         */
        public Integer getTopFilterId(Integer filterId) {
            // Prefers the topFilterId cached for this filter id in metaFilterCache. Otherwise it
            // finds the filter's FilterIndex and returns the first hierarchy key whose list
            // contains that index, or null if no list does.
            MetaFilterEntry entry = metaFilterCache.get(filterId);
            if ((entry != null) && (entry.topFilterId != null)) {
                return entry.topFilterId;
            } else {
                Integer filterIndex = null;
                CachedFilterBean filterBean = null;
                // The backward loop keeps overwriting filterIndex, so when a filter id occurs at
                // several levels, the one earliest in the array wins.
                for (int i = filterBeans.length - 1; i >= 0; i--) {
                    filterBean = filterBeans[i];
                    if (filterBean.getFilterId().equals(filterId)) {
                        filterIndex = filterBean.getFilterIndex();
                    }
                }

                if (filterIndex == null) {
                    // Thrown for a filter id that is not in filterBeans; inside
                    // loadFilterDefinition it is wrapped into an ActionErrorsException.
                    throw new RuntimeException("Could not find filter");
                }

                filterBean = null;
                // When several lists contain the index, HashMap iteration order picks one;
                // getTopFilterIds returns all of them.
                for (Integer key : hierarchy.keySet()) {
                    ArrayList<Integer> list = hierarchy.get(key);
                    if (list.contains(filterIndex)) {
                        return key;
                    }
                }
            }
            return null;
        }

        /**
         * Get all top filterIds for the context filterId
         * 
         * @note: may have more than one
         */
        public HashSet<Integer> getTopFilterIds(Integer filterId) {
            // Collects every hierarchy key whose level list contains the filter, which is how
            // getCachedFilter detects a level shared by several chains. Example: with {20: [1, 2],
            // 30: [1, 3]}, root filter 10 gives {20, 30} and filter 20 gives {20}.
            HashSet<Integer> filterIds = new HashSet<Integer>();
            // A set found in metaFilterSetCache is returned as the same object, so callers must
            // not change it.
            MetaFilterEntry entry = metaFilterSetCache.get(filterId);
            if ((entry != null) && (entry.filterIds != null)) {
                return entry.filterIds;
            } else {
                Integer filterIndex = null;
                CachedFilterBean filterBean = null;
                for (int i = filterBeans.length - 1; i >= 0; i--) {
                    filterBean = filterBeans[i];
                    if (filterBean.getFilterId().equals(filterId)) {
                        filterIndex = filterBean.getFilterIndex();
                    }
                }

                if (filterIndex == null) {
                    throw new RuntimeException("Could not find filter");
                }

                filterBean = null;
                for (Integer key : hierarchy.keySet()) {
                    ArrayList<Integer> list = hierarchy.get(key);
                    if (list.contains(filterIndex)) {
                        filterIds.add(key);
                    }
                }
            }

            return filterIds;
        }
    }

    // Main Cache Object
    private LRUCache<String, CacheEntry> filterCache = null;
    /**
     * Holds CachedFilterQuery entries parsed from filter documents, keyed by the filter id as a
     * string; queries that come from a database definition are built fresh on each call.
     */
    private LRUCache<String, CacheEntry> filterQueryCache = null;

    /**
     * Maps a view filter group id to the filterCache keys stored for it. addViewLevelFilterEntry
     * fills it, and removeCacheFiltersForViewFilterGroup drains it during a group flush.
     */
    private Map<Integer, Set<String>> viewLevelEntries = null;

    /**
     * Holds the FilterDefinition and top filter id per requested filter id; removeCachedFilter
     * drops a filter's entry so the next request reloads the definition.
     */
    private LRUCache<Integer, MetaFilterEntry> metaFilterCache = null;
    /**
     * Consulted by getTopFilterIds for a ready set of top filter ids; it is sized and aged like
     * metaFilterCache.
     */
    private LRUCache<Integer, MetaFilterEntry> metaFilterSetCache = null;
    /**
     * Fixed at initialise; getCachedFilter copies it into a local before branching.
     */
    private CacheMethod cacheMethod;
    /**
     * Fixed at initialise and read by loadFilter for each database load.
     */
    private FilterValueJoinMethod joinMethod;

    /**
     * Holds one ReentrantLock per key string, created on first use by lockKey. The map itself is
     * only touched inside synchronized (this), which is why a plain HashMap suffices.
     */
    private Map<String, ReentrantLock> keyLocks = null;

    /**
     * Set by initialise to a positive value and exposed through getBatchSize.
     */
    private int batchSize;

    /**
     * Create the cached filter cache
     */
    public static synchronized CachedFilterCache initialise(CacheMethod method, FilterValueJoinMethod joinMethod, Integer cacheSize, Long cacheTime,
            Integer metaSize, Long metaTime, Integer batchSize) {
        // Only the first call builds the instance; later calls, like getInstance, return it
        // unchanged and ignore their arguments.
        if (instance == null) {
            final CachedFilterCache obj = new CachedFilterCache();

            if (method == null) {
                method = CachedFilterCache.defaultCacheMethod;
            }
            obj.cacheMethod = method;

            if (joinMethod == null) {
                joinMethod = CachedFilterCache.defaultJoinMethod;
            }
            obj.joinMethod = joinMethod;

            // Only negative sizes and times are replaced, so an explicit 0 reaches LRUCache as
            // given; batchSize, by contrast, also replaces zero.
            if ((cacheSize == null) || (cacheSize < 0)) {
                cacheSize = CachedFilterCache.defaultCacheSize;
            }
            if ((cacheTime == null) || (cacheTime < 0)) {
                cacheTime = CachedFilterCache.defaultCacheTimeout;
            }

            if ((metaSize == null) || (metaSize < 0)) {
                metaSize = CachedFilterCache.defaultMetaSize;
            }
            if ((metaTime == null) || (metaTime < 0)) {
                metaTime = CachedFilterCache.defaultMetaTimeout;
            }

            if ((batchSize == null) || (batchSize <= 0)) {
                batchSize = defaultBatchSize;
            }

            // Only filterCache gets the removingKey hook. When LRUCache drops an entry, it calls
            // processRemovedObject, which flushes the rest of that entry's view filter group.
            obj.filterCache = new LRUCache<String, CacheEntry>(cacheSize, cacheTime) {
                @Override
                public void removingKey(Object key, Object value) {
                    obj.processRemovedObject(key, value);
                }
            };

            obj.filterQueryCache = new LRUCache<String, CacheEntry>(cacheSize, cacheTime);
            obj.metaFilterCache = new LRUCache<Integer, MetaFilterEntry>(metaSize, metaTime);
            obj.metaFilterSetCache = new LRUCache<Integer, MetaFilterEntry>(metaSize, metaTime);
            obj.keyLocks = new HashMap<String, ReentrantLock>();

            // A concurrent map, with key-set creation additionally synchronized in
            // addViewLevelFilterEntry; group removal reads the map without that lock.
            obj.viewLevelEntries = new ConcurrentHashMap<Integer, Set<String>>();

            obj.batchSize = batchSize;

            // Published last, after every field is set, inside the class-level lock that
            // getInstance also takes.
            instance = obj;
        }
        return instance;
    }

    /**
     * Process an object removed from the cache
     * 
     * - if is view level, then cleanup the key map
     */
    public void processRemovedObject(Object key, Object value) {
        // Flushes the other keys of the removed entry's view group on this node only; primary
        // false keeps an eviction from notifying the cluster.
        if ((value != null) && (value instanceof CacheEntry) && (((CacheEntry) value).viewGroupId != null)) {
            removeCacheFiltersForViewFilterGroup(((CacheEntry) value).viewGroupId, false);
        }
    }

    /**
     * Add entry to view level filter group. Will be removed on group flush
     */
    public void addViewLevelFilterEntry(Integer viewGroupId, String key) {
        // Null group ids are ignored, so only view-level definitions register keys. Creating a
        // group's key set is synchronized on the map so that two threads cannot each install a set
        // and lose a key. The set itself is concurrent because group removal iterates over it
        // without that lock.
        if (viewGroupId == null) {
            return;
        }
        synchronized (viewLevelEntries) {
            Set<String> keys = viewLevelEntries.get(viewGroupId);
            if (keys == null) {
                keys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                viewLevelEntries.put(viewGroupId, keys);
            }
            keys.add(key);
        }
    }

    /**
     * Empty the entire cache
     */
    public void emptyCache() {
        // Clears the value, query and meta caches and the view group registry under the instance
        // monitor, the same monitor that guards the per-key lock map.
        synchronized (this) {
            filterCache.clear();
            filterQueryCache.clear();
            metaFilterCache.clear();
            viewLevelEntries.clear();
        }
    }

    /**
     * Access singleton instance
     */
    public static synchronized CachedFilterCache getInstance() {
        // Builds a default-configured instance when initialise has not run; from then on,
        // initialise calls cannot change the settings.
        if (instance == null) {
            initialise(defaultCacheMethod, defaultJoinMethod, defaultCacheSize, defaultCacheTimeout, defaultMetaSize, defaultMetaTimeout,
                    defaultBatchSize);
        }
        return instance;
    }

    /**
     * Lock on (related) key
     */
    private void lockKey(String key) {
        // The map lookup and insert happen under the instance monitor, but lock() is called
        // outside it, so a thread waiting on one key does not stop others from locking different
        // keys. Callers pair it with unlockKey in a finally block.
        ReentrantLock lock = null;
        synchronized (this) {
            lock = keyLocks.get(key);
            if (lock == null) {
                lock = new ReentrantLock();
                keyLocks.put(key, lock);
            }
        }

        lock.lock();
    }

    /**
     * Release lock on (related) key
     */
    private void unlockKey(String key) {
        // Must run on the thread that called lockKey for the same key, because
        // ReentrantLock.unlock throws IllegalMonitorStateException otherwise; a key that was never
        // locked has no lock and is skipped.
        ReentrantLock lock = null;
        synchronized (this) {
            lock = keyLocks.get(key);
        }

        if (lock != null) {
            lock.unlock();
        }
    }

    /**
     * Load the filter with caching
     */
    private CachedFilter loadFilterWithCache(DBAction action, FilterDefinition definition, Integer filterId,
            Map<String, String[]> filterCodeValues, Integer userId, String clientRef) throws ActionErrorsException {
        // The key is cachedFilterId|filterId, or cachedFilterId|filterId|userId|clientRef when
        // user, client reference and access values are all supplied. Example: cached filter 7,
        // filter 20, user 5 and client reference "" give 7|20|5|. A hit is returned without
        // reloading; a miss loads from the database, is stored unless cacheMethod is NO_CACHE, and
        // is registered with the view group.
        CacheEntry entry = null;
        String cacheKey = null;

        cacheKey = definition.cachedFilterId.toString() + "|" + filterId;
        if ((userId != null) && (clientRef != null) && (filterCodeValues != null)) {
            cacheKey = definition.cachedFilterId.toString() + "|" + filterId + "|" + userId.toString() + "|" + clientRef;
        }

        entry = filterCache.get(cacheKey);
        if (entry != null) {
            entry.lastAccessed = System.currentTimeMillis();
            return (CachedFilter) entry.value;
        } else {
            CachedFilter filter = loadFilter(action, definition, filterId, filterCodeValues);

            // Under NO_CACHE this method still reads filterCache above; it only skips storing
            // here.
            if ((filter != null) && (cacheMethod != CacheMethod.NO_CACHE)) {
                entry = new CacheEntry();
                entry.value = filter;
                entry.created = System.currentTimeMillis();
                entry.hasValues = true;
                entry.viewGroupId = definition.viewFilterGroupId;

                filterCache.put(cacheKey, entry);

                addViewLevelFilterEntry(definition.viewFilterGroupId, cacheKey);
            }
            return filter;
        }
    }

    /**
     * Load the filter from the database and join (if needed)
     */
    private CachedFilter loadFilter(DBAction action, FilterDefinition definition, Integer filterId, Map<String, String[]> filterValuesByCode)
            throws ActionErrorsException {
        // Dispatches on the configured join method. Both paths return the same row layout: one
        // column per level, from the root down to the level keyed by filterId.
        CachedFilter filter = null;

        if (joinMethod == FilterValueJoinMethod.DATABASE) {
            filter = loadFilterValuesFromDatabase(action, definition, filterId, filterValuesByCode);
        } else if (joinMethod == FilterValueJoinMethod.JAVA) {
            filter = loadFilterValuesInJava(action, definition, filterId, filterValuesByCode);
        }

        return filter;
    }

    /**
     * Load the values of the filter hierarchy, joined in the database
     */
    private CachedFilter loadFilterValuesFromDatabase(DBAction action, FilterDefinition definition, Integer filterId,
            Map<String, String[]> filterValuesByCode) throws ActionErrorsException {
        // commit true means the caller owns the connection; otherwise this method opens one and
        // disconnects it in the finally block.
        boolean commit = (action != null);
        ArrayList<Object> filterIds = null;
        StringBuffer sb1 = null;
        StringBuffer from1 = null;
        ArrayList<Integer> hierarchyList = null;
        boolean noValues = false;
        ResultSet rs1 = null;

        log.debug("Entering loadFilterValues()");
        try {
            if (!commit) {
                action = new DBAction("loadFilterValues");
            }

            sb1 = new StringBuffer(3000);
            from1 = new StringBuffer(3000);
            noValues = false;

            filterIds = new ArrayList<Object>();
            sb1.append("SELECT ");

            // filterId must be a key of definition.hierarchy. Its list gives the FilterIndex of
            // each level, root first, and column i of the result belongs to list entry i.
            hierarchyList = definition.hierarchy.get(filterId);
            // Builds SELECT t1.CachedValue, t2.CachedValue and so on, with t1 as the root and each
            // t(i+1) joined to t(i) through ParentFilterRowId and limited to this cached filter id
            // and that level's FilterIndex. Three levels give two INNER JOINs, so a parent without
            // children yields no row.
            for (int i = 0; i < hierarchyList.size(); i++) {
                CachedFilterBean filt = definition.filterBeans[hierarchyList.get(i) - 1];

                if (filt.getAccessFilterCode() != null) {
                    filterIds.add(filt.getAccessFilterCode());
                } else {
                    filterIds.add(filt.getFilterId());
                }

                if (i > 0) {
                    sb1.append(", ");
                }
                sb1.append("t");
                sb1.append(i + 1);
                sb1.append(".CachedValue");

                if (i == 0) {
                    from1.append(" FROM CachedFilterValue t1");
                    // The SQL Server NOLOCK hint is added only when the action allows it, both
                    // here and for each joined alias.
                    if ((action.getDbType() == DBType.SQL_SERVER) && (action.useNoLock())) {
                        from1.append(" WITH (NOLOCK)");
                    }
                    from1.append("\n");
                } else {
                    from1.append(" INNER JOIN CachedFilterValue t");
                    from1.append(i + 1);
                    if ((action.getDbType() == DBType.SQL_SERVER) && (action.useNoLock())) {
                        from1.append(" WITH (NOLOCK)");
                    }
                    from1.append("\n");
                    from1.append(" ON (t");
                    from1.append(i);
                    from1.append(".CachedFilterRowId = t");
                    from1.append(i + 1);
                    from1.append(".ParentFilterRowId ");

                    from1.append(" AND t");
                    from1.append(i + 1);
                    from1.append(".CachedFilterId = ");
                    from1.append(UtilString.toSQL(definition.cachedFilterId));

                    from1.append(" AND t");
                    from1.append(i + 1);
                    from1.append(".FilterIndex = ");
                    from1.append(filt.getFilterIndex());
                    from1.append(" ");
                    // Access values narrow the join for this level. A code missing from the map
                    // means no restriction. A present but empty array means the user may see
                    // nothing, which sets noValues and stops building, since the statement will
                    // not run.
                    if (filt.getAccessFilterCode() != null) {
                        String[] filterCodeValues = filterValuesByCode.get(filt.getAccessFilterCode());
                        if (filterCodeValues != null) {
                            if (filterCodeValues.length == 0) {
                                // User not authorised to anything
                                log.info("User has no Source Filter values for " + filt.getAccessFilterCode());

                                noValues = true;
                                break;
                            }

                            from1.append("AND t");
                            from1.append(i + 1);
                            from1.append(".CachedValue IN ( ");

                            for (int j = 0; j < filterCodeValues.length; j++) {
                                if (j != 0) {
                                    from1.append(",");
                                }
                                from1.append(UtilString.toSQL(filterCodeValues[j]));
                            }
                            from1.append(")");
                        }
                    }

                    from1.append(")\n");
                }
            }

            sb1.append(from1.toString());

            // The root alias is pinned by FilterIndex 1 and the cached filter id in the WHERE
            // clause. Its access restriction is added below, because the loop only adds
            // restrictions inside JOIN conditions.
            sb1.append("WHERE t1.FilterIndex = 1\n");
            sb1.append("AND t1.CachedFilterId = ");
            sb1.append(UtilString.toSQL(definition.cachedFilterId));
            sb1.append("\n");

            CachedFilterBean filtBean = definition.filterBeans[hierarchyList.get(0) - 1];

            if (filtBean.getAccessFilterCode() != null) {

                String[] filterCodeValues = filterValuesByCode.get(filtBean.getAccessFilterCode());
                if (filterCodeValues != null) {
                    // An empty array sets noValues; the IN list written after it is never
                    // executed.
                    if (filterCodeValues.length == 0) {
                        // User not authorised to anything
                        log.info("User has no Source Filter values for " + filtBean.getAccessFilterCode());

                        noValues = true;
                    }

                    sb1.append("AND t1.CachedValue IN ( ");
                    for (int i = 0; i < filterCodeValues.length; i++) {
                        if (i != 0) {
                            sb1.append(",");
                        }
                        sb1.append(UtilString.toSQL(filterCodeValues[i]));
                    }

                    sb1.append(")\n");

                }
            }

            ArrayList<Object[]> values = new ArrayList<Object[]>();
            if (!noValues) {
                log.debug("CachedFilterValue SQL: " + sb1.toString());

                action.setStmtString(sb1.toString());
                rs1 = action.doSelect();

                int lastFilterIndex = hierarchyList.get(hierarchyList.size() - 1);
                CachedFilterBean lastFilterBean = definition.filterBeans[lastFilterIndex - 1];

                // Values are converted with each level's data type unless the source is OLAP or
                // the leaf level is a range or slider custom query filter; in those cases all
                // columns stay strings.
                boolean convertDataType = true;
                if (definition.olap) {
                    convertDataType = false;
                }

                if ("RANGECUSTOMQUERYFILTER".equals(lastFilterBean.getCachedFilterTypeCode())
                        || "SLIDERCUSTOMQUERYFILTER".equals(lastFilterBean.getCachedFilterTypeCode())) {
                    convertDataType = false;
                }

                while (rs1.next()) {
                    // Holds one Object per level, in hierarchy order, read by position from the
                    // SELECT list.
                    Object[] objs = new Object[hierarchyList.size()];
                    for (int i = 0; i < objs.length; i++) {
                        String str = rs1.getString(i + 1);

                        if (convertDataType) {
                            objs[i] = UtilString.convertToObject(str, definition.filterBeans[hierarchyList.get(i) - 1].getDataType());
                        } else {
                            objs[i] = str;
                        }
                    }
                    values.add(objs);
                }
            }

            // With noValues or no matching rows this is an empty array, not null, and the
            // CachedFilter is still created and may be cached as an empty result.
            Object[][] objs = values.toArray(new Object[0][]);

            // Create the new Cached Filter object
            CachedFilter filter = new CachedFilter(definition.reportId, definition.cachedFilterId, objs, filterIds, new Date(
                    System.currentTimeMillis()), null, definition.viewFilterGroupId);

            log.debug("loadFilterValues() completed successfully");
            return filter;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            e.printStackTrace();
            // Every failure, SQL errors included, reaches callers as an ActionErrorsException
            // keyed error.process.load, with the cause attached.
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
        } finally {
            try {
                if ((action != null) && (rs1 != null)) {
                    action.closeResultSet(rs1);
                }
            } catch (Exception e) {
                log.error(e);
            }
            try {
                if ((!commit) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Load the values of the filter hierarchy level by level, joined in java
     */
    private CachedFilter loadFilterValuesInJava(DBAction action, FilterDefinition definition, Integer filterId,
            Map<String, String[]> filterValuesByCode) throws ActionErrorsException {
        boolean commit = (action != null);
        ArrayList<Object> filterIds = null;
        ArrayList<Integer> hierarchyList = null;
        boolean noValues = false;
        CachedFilterBean lastFilterBean = null;
        ResultSet rs = null;
        boolean convertDataType = true;
        ArrayList<Integer> oldParentRowIds = null;
        ArrayList<Integer> parentRowIds = null;
        Map<Integer, Object[]> rowsByRowId = null;
        ArrayList<Integer> lastRowIds = null;
        long startTime = 0;
        long queryTime = 0;
        long finishTime = 0;

        log.debug("Entering loadFilterValues()");
        try {
            filterIds = new ArrayList<Object>();

            // Uses the same FilterIndex list as the database join. Each pass of the loop below
            // queries one level, root first, passing the previous level's row ids as the parent
            // restriction.
            hierarchyList = definition.hierarchy.get(filterId);

            rs = null;
            noValues = false;

            int lastFilterIndex = hierarchyList.get(hierarchyList.size() - 1);
            lastFilterBean = definition.filterBeans[lastFilterIndex - 1];
            convertDataType = true;
            if (definition.olap) {
                convertDataType = false;
            }

            if ("RANGECUSTOMQUERYFILTER".equals(lastFilterBean.getCachedFilterTypeCode())
                    || "SLIDERCUSTOMQUERYFILTER".equals(lastFilterBean.getCachedFilterTypeCode())) {
                convertDataType = false;
            }

            parentRowIds = null;
            oldParentRowIds = null;
            // rowsByRowId maps every loaded CachedFilterRowId, across all levels, to
            // {ParentFilterRowId, value}, so row ids must be distinct within the cached filter;
            // lastRowIds collects only the leaf level's ids.
            rowsByRowId = new HashMap<Integer, Object[]>();
            lastRowIds = new ArrayList<Integer>();

            if (!commit) {
                action = new DBAction("Loading CachedFilterValue records for CachedFilter " + definition.cachedFilterId);
            }

            startTime = System.currentTimeMillis();
            for (int i = 0; i < hierarchyList.size(); i++) {
                int hierarchicalFilterIndex = hierarchyList.get(i);
                CachedFilterBean filterBean = definition.filterBeans[hierarchicalFilterIndex - 1];

                if (filterBean.getAccessFilterCode() != null) {
                    filterIds.add(filterBean.getAccessFilterCode());
                } else {
                    filterIds.add(filterBean.getFilterId());
                }

                // An empty previous level means nothing below can match, so the loop ends; the
                // leaf list stays empty and the result has no rows.
                if ((parentRowIds != null) && (parentRowIds.size() == 0)) {
                    break;
                }

                // Only the last level passes lastRowIds, so only leaf rows become result rows.
                boolean lastLoop = i == (hierarchyList.size() - 1);

                if (parentRowIds != null) {
                    // Parent ids go into IN lists of at most 50 per query: 120 parents give
                    // queries of 50, 50 and 20, and the row ids they return are concatenated as
                    // the next level's parents.
                    SublistIterator<Integer> sublists = new SublistIterator<Integer>(parentRowIds, 50);
                    parentRowIds = new ArrayList<Integer>();
                    for (Iterator<List<Integer>> it = sublists.iterator(); it.hasNext();) {
                        List<Integer> nextIds = it.next();

                        ArrayList<Integer> batchParentRowIds = loadFilterValueRows(action, definition.cachedFilterId, filterBean, filterValuesByCode,
                                nextIds, convertDataType, rowsByRowId, lastLoop ? lastRowIds : null);

                        // null means the user has no authorised value at this level. The break
                        // only leaves the batch loop, and noValues keeps the result empty whatever
                        // later levels load.
                        if (batchParentRowIds == null) {
                            noValues = true;
                            break;
                        }

                        parentRowIds.addAll(batchParentRowIds);
                    }

                } else {
                    // The first level runs with no parent restriction and loads every row of the
                    // root level of the cached filter.
                    parentRowIds = loadFilterValueRows(action, definition.cachedFilterId, filterBean, filterValuesByCode, parentRowIds, convertDataType,
                            rowsByRowId, lastLoop ? lastRowIds : null);

                    if (parentRowIds == null) {
                        noValues = true;
                        break;
                    }
                }

            }
            queryTime = System.currentTimeMillis();

            ArrayList<Object[]> values = new ArrayList<Object[]>();
            if (!noValues) {
                // Construct the rows from the last level up
                int lastIndex = hierarchyList.get(hierarchyList.size() - 1);
                CachedFilterBean lastLevelBean = definition.filterBeans[lastIndex - 1];

                // Each leaf row is rebuilt by following parent row ids upward and filling columns
                // from right to left. Example: leaf 900 -> {500, C}, 500 -> {100, B} and 100 ->
                // {null, A} give [A, B, C]. Rows not reached from any leaf are dropped, matching
                // the inner joins of the database path.
                Integer rowId = null;
                Object[] parentValues = null;
                for (Integer parentRowId : lastRowIds) {
                    Object[] rowValues = new Object[hierarchyList.size()];
                    Object[] rowData = rowsByRowId.get(parentRowId);
                    rowId = (Integer) rowData[0];
                    rowValues[hierarchyList.size() - 1] = rowData[1]; // set the last value

                    // Now get the parents going up the hierarchy
                    for (int j = rowValues.length - 2; j >= 0; j--) {
                        parentValues = rowsByRowId.get(rowId);

                        if (parentValues == null) {
                            log.debug("Error");
                        }
                        rowId = (Integer) parentValues[0];
                        rowValues[j] = parentValues[1];
                    }
                    values.add(rowValues);
                }
            }

            // As in the database path, no rows give an empty array wrapped in a CachedFilter.
            Object[][] objs = values.toArray(new Object[0][]);

            // Create the new Cached Filter object
            CachedFilter filter = new CachedFilter(definition.reportId, definition.cachedFilterId, objs, filterIds, new Date(
                    System.currentTimeMillis()), null, definition.viewFilterGroupId);

            finishTime = System.currentTimeMillis();

            // Query time covers all level queries; flatten time covers the row rebuild and the
            // creation of the filter object.
            log.debug("Queries: " + (queryTime - startTime) + "ms");
            log.debug("Flatten: " + (finishTime - queryTime) + "ms");
            log.debug("Total:   " + (finishTime - startTime) + "ms");
            log.debug("finished");
            return filter;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
        } finally {
            try {
                if ((action != null) && (rs != null)) {
                    action.closeResultSet(rs);
                }
            } catch (Exception e) {
                log.error(e);
            }
            try {
                // The connection is closed only when this method opened it.
                if ((!commit) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Load values for filterIndex
     * 
     * @return the row ids loaded, or null if the user is not authorised to any value
     */
    private ArrayList<Integer> loadFilterValueRows(DBAction action, Integer cachedFilterId, CachedFilterBean filterBean,
            Map<String, String[]> filterCodeValues, List<Integer> parentRowIds, boolean convertDataType, Map<Integer, Object[]> rowsByRowId,
            ArrayList<Integer> allRowIds) throws Exception {
        // Builds one query for a single level, selecting row id, parent row id and value from
        // CachedFilterValue for this cached filter id and FilterIndex, optionally narrowed by
        // authorised values and by parent row ids.
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT CachedFilterRowId, ParentFilterRowId, CachedValue\n");
        sb.append("FROM CachedFilterValue");
        if ((action.getDbType() == DBType.SQL_SERVER) && (action.useNoLock())) {
            sb.append(" WITH (NOLOCK) ");
        }
        sb.append("\n");

        sb.append("WHERE CachedFilterId = ");
        sb.append(UtilString.toSQL(cachedFilterId));
        sb.append("\nAND FilterIndex = ");
        sb.append(UtilString.toSQL(filterBean.getFilterIndex()));
        sb.append("\n");

        // Follows the same rule as the join path: a missing code means unrestricted, while an
        // empty array returns null before any query, so the caller can mark the result empty.
        if (filterBean.getAccessFilterCode() != null) {
            String[] authorisedValues = filterCodeValues.get(filterBean.getAccessFilterCode());
            // No entry means no restriction (eg. wildcard access)
            if (authorisedValues != null) {
                if (authorisedValues.length == 0) {
                    // User not authorised to anything
                    log.info("User has no Source Filter values for " + filterBean.getAccessFilterCode());

                    return null;
                }
                sb.append("AND CachedValue IN (");
                for (int k = 0; k < authorisedValues.length; k++) {
                    if (k != 0) {
                        sb.append(", ");
                    }
                    sb.append(UtilString.toSQL(authorisedValues[k]));
                }
                sb.append(")\n");
            }
        }

        // A null or empty parent list adds no parent condition, which is how the root level loads
        // all of its rows.
        if ((parentRowIds != null) && (parentRowIds.size() > 0)) {
            sb.append("AND ParentFilterRowId IN (");
            for (int k = 0; k < parentRowIds.size(); k++) {
                if (k > 0) {
                    sb.append(", ");
                }
                sb.append(UtilString.toSQL(parentRowIds.get(k)));
            }
            sb.append(")\n");
        }

        log.debug("CachedFilter SQL: " + sb.toString());

        action.setStmtString(sb.toString());
        ResultSet rs = null;
        try {
            rs = action.doSelect();

            ArrayList<Integer> rowIds = new ArrayList<Integer>();

            Integer rowId = null;
            Integer parentRowId = null;
            Object temp = null;
            // Each row is stored in rowsByRowId as {parent row id, value}, with the value
            // converted by the level's data type unless convertDataType is false; leaf ids are
            // also appended to allRowIds.
            while (rs.next()) {
                rowId = ResultSetUtil.getInteger(rs.getObject(1));
                rowIds.add(rowId);

                Object[] values = new Object[2];

                values[0] = ResultSetUtil.getInteger(rs.getObject(2));

                temp = rs.getString(3);
                if (convertDataType) {
                    values[1] = UtilString.convertToObject((String) temp, filterBean.getDataType());
                } else {
                    values[1] = temp;
                }
                rowsByRowId.put(rowId, values);

                if (allRowIds != null) {
                    allRowIds.add(rowId);
                }
            }
            // Returns this level's row ids in result order, which the caller uses as the next
            // level's parents. Exceptions propagate, and the result set is closed in the finally
            // block.
            return rowIds;
        } finally {
            try {
                if (rs != null) {
                    action.closeResultSet(rs);
                }
            } catch (Exception e) {
                log.error(e);
            }

        }
    }

    /**
     * Load the definition for the specified filter
     */
    private FilterDefinition loadFilterDefinition(DBAction action, Integer reportId, Integer filterId, FilterContext context)
            throws ActionErrorsException {
        FilterDefinition definition = null;

        // A definition cached for this filter id is returned without touching the database, even
        // when the context differs from the one that built it.
        MetaFilterEntry entry = metaFilterCache.get(filterId);
        if (entry != null) {
            definition = entry.definition;
        }

        if (definition != null) {
            return definition;
        } else {
            boolean commit = (action != null);

            log.debug("Entering loadCachedFilterDefinition()");
            try {
                if (!commit) {
                    action = new DBAction("loadCachedFilterDefinition");
                }

                // Null or zero ids return null after the action is opened, and the finally block
                // still disconnects it. A null result is not cached, so such lookups repeat on
                // each call.
                if ((reportId == null) || (Const.ZERO.equals(reportId))) {
                    return null;
                }

                if ((filterId == null) || (Const.ZERO.equals(filterId))) {
                    return null;
                }

                CachedFilterManager filterMgr = new CachedFilterManager();

                definition = new FilterDefinition();
                definition.hasAccessFilters = false;
                definition.hasSourceSubstitution = false;
                definition.reportId = reportId;
                definition.olap = context.isOlapSource();

                ReportFilterBean filterBean = context.getFilter(filterId);
                // Only view-level filters get a view group id, which later ties their cache
                // entries to group flushes.
                if (ReportViewLevelFilterBean.isViewLevelFilter(filterBean)) {
                    definition.viewFilterGroupId = context.getFilterGroupId(filterId);
                } else {
                    definition.viewFilterGroupId = null;
                }

                // Load the cached filter for the filter Id
                CachedFilterBean filt = filterMgr.selectCachedFilterByFilterId(action, reportId, filterId);
                // No cached filter row for this filter means there is no database definition;
                // getCachedFilter then falls back to the filter's cache document.
                if (filt == null) {
                    return null;
                }

                // Loads every level of the cached filter, not only those on this filter's chain,
                // so the hierarchy map covers all chains.
                ArrayList<CachedFilterBean> filterBeans = filterMgr.selectCachedFilters(action, filt.getCachedFilterId());

                // Set the definition
                definition.cachedFilterId = filt.getCachedFilterId();
                definition.filterBeans = filterBeans.toArray(new CachedFilterBean[0]);
                // Sorting by FilterIndex makes filterBeans[filterIndex - 1] address the level with
                // that index, which every later lookup relies on.
                UtilArray.sortArray(definition.filterBeans, new UtilComparator("FilterIndex"));

                // The flags are derived in one pass; a source substitution level counts as an
                // access filter even without an access filter code.
                for (int i = 0; i < definition.filterBeans.length; i++) {
                    if (definition.filterBeans[i].getAccessFilterCode() != null) {
                        definition.hasAccessFilters = true;
                    }

                    if ("SOURCESUBSTITUTION".equals(definition.filterBeans[i].getCachedFilterTypeCode())) {
                        // Source substitution
                        definition.hasAccessFilters = true;
                        definition.hasSourceSubstitution = true;
                    }

                    if ("CACHEDONDEMAND".equals(definition.filterBeans[i].getCachedFilterTypeCode())
                            || "QUERYONDEMAND".equals(definition.filterBeans[i].getCachedFilterTypeCode())) {
                        definition.onDemand = true;
                    }
                }

                // The hierarchy must exist before getTopFilterId runs a few lines below.
                definition.buildHierarchy();

                entry = new MetaFilterEntry();
                entry.definition = definition;
                entry.topFilterId = definition.getTopFilterId(filterId);
                // Cached under the requested filter id only, so another filter of the same cached
                // filter builds and caches its own definition.
                metaFilterCache.put(filterId, entry);

                log.debug("loadCachedFilterDefinition() completed successfully");
                return definition;
            } catch (Exception e) {
                log.error("Error: " + e, e);
                e.printStackTrace();
                throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
            } finally {
                try {
                    if ((!commit) && (action != null)) {
                        action.disconnect();
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Get the document with the specified Id
     */
    private DocumentItemDisplayBean loadFilterCacheDoc2(DBAction action, Integer documentId) throws ActionErrorsException {
        // Loads metadata through DocumentCache and then the contents through DocDetailsProcess. An
        // error list from loading becomes an exception, and every failure is reported as
        // error.process.load without the cause. Null or zero document ids, or missing metadata,
        // return null.
        DocumentItemDisplayBean docBean = null;
        boolean commit = (action != null);

        log.debug("Entering loadFilterCacheDoc()");

        try {
            if (!commit) {
                action = new DBAction("LoadFilterCacheDoc");
            }

            DocumentCache docCache = DocumentCache.getInstance();

            if ((documentId == null) || (Const.ZERO.equals(documentId))) {
                return null;
            }

            docBean = docCache.getDocumentMetaData(action, documentId);
            if (docBean == null) {
                return null;
            }

            ActionErrors errors = DocDetailsProcess.loadDocumentContents(action, docBean);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }

            log.debug("loadFilterCacheDoc() completed successfully");
            return docBean;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if ((!commit) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Reads a version 1 cachedfilter document. It holds the ids, an optional date in milliseconds
     * and Base64 XStream data for the values. It may also hold a parent id or access code together
     * with a Base64 XStream map from each parent value to its child values. With both a map and a
     * parent, rows are {child, parent} pairs and filterIds is [filterId, parent]; otherwise each
     * value becomes a one-column row.
     */
    private CachedFilter parseFilterXmlV1(Document doc) throws Exception {
        CachedFilter cachedFilter = null;
        Element cachedfilterEl = null;
        Map parentToChildMap = null;
        ArrayList<Object> filterIds = null;
        ArrayList<Object[]> filterRows = null;

        cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilter");
        if (cachedfilterEl == null) {
            return null;
        }

        Integer reportId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "reportId")));
        Integer filterId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterId")));
        Date date = null;
        Element temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "date");
        if (temp != null) {
            date = new Date(Long.valueOf(XMLUtil.getTextChildValue(temp)));
        }

        String xmlStr = Base64.decodeToUTF8String(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE,
                "filtervalues")));
        XStream xstream = new XStream();
        Object[] obj = (Object[]) xstream.fromXML(xmlStr);

        Element parentFilterIdEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentFilterId");
        Integer parentFilterId = null;
        if (parentFilterIdEl != null) {
            parentFilterId = Integer.valueOf(XMLUtil.getTextChildValue(parentFilterIdEl));
        }

        Element parentFilterCodeEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentAccessFilterCode");
        String parentFilterCode = null;
        if (parentFilterCodeEl != null) {
            parentFilterCode = XMLUtil.getTextChildValue(parentFilterCodeEl);
        }

        Element parentEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentfiltermap");
        if (parentEl != null) {
            xmlStr = Base64.decodeToUTF8String(XMLUtil.getTextChildValue(parentEl));
            parentToChildMap = (Map) xstream.fromXML(xmlStr);
        }

        filterIds = new ArrayList<Object>();
        filterIds.add(filterId);
        if (parentToChildMap != null) {
            if (parentFilterCode != null) {
                filterIds.add(parentFilterCode);
            } else if (parentFilterId != null) {
                filterIds.add(parentFilterId);
            }
        }

        filterRows = new ArrayList<Object[]>();
        // Example: map {A: [x, y]} with parent code REGION gives filterIds [filterId, REGION] and
        // rows [x, A] and [y, A]. A map without any parent leaves a single id, so the flat values
        // are used instead.
        if (filterIds.size() > 1) {
            if (parentToChildMap != null) {
                for (Object parentId : parentToChildMap.keySet()) {
                    obj = (Object[]) parentToChildMap.get(parentId);
                    for (Object childId : obj) {
                        filterRows.add(new Object[] { childId, parentId });
                    }
                }
            }
        } else {
            for (Object obj1 : obj) {
                filterRows.add(new Object[] { obj1 });
            }
        }

        obj = null;
        Object[][] filterValues = filterRows.toArray(new Object[0][]);
        cachedFilter = new CachedFilter(reportId, filterId, filterValues, filterIds, date, null, null);

        return cachedFilter;
    }

    /**
     * Reads a version 2 document, where the values are already a Base64 XStream Object[][] and
     * filterIds is a list of id elements. Each id is kept as an Integer when it parses as one and
     * as a String otherwise, such as an access filter code; ids 20 and REGION give [20, REGION].
     */
    @SuppressWarnings("unchecked")
    private CachedFilter parseFilterXmlV2(Document doc) throws Exception {
        CachedFilter cachedFilter = null;
        Element cachedfilterEl = null;

        Element temp = null;
        String str = null;

        cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilter");
        if (cachedfilterEl == null) {
            return null;
        }

        Integer reportId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "reportId")));
        Integer filterId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterId")));
        Date date = null;
        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "date");
        if (temp != null) {
            date = new Date(Long.valueOf(XMLUtil.getTextChildValue(temp)));
        }

        str = Base64.decodeToUTF8String(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filtervalues")));
        XStream xstream = new XStream();
        Object[][] filterValues = (Object[][]) xstream.fromXML(str);

        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterIds");
        ArrayList<Object> filterIds = new ArrayList<Object>();
        String idStr = null;
        // The double cast adapts the raw list returned by XMLUtil.getChildren to a typed loop
        // variable.
        for (Node id : (ArrayList<Node>) (ArrayList) XMLUtil.getChildren(temp, Node.ELEMENT_NODE, "id")) {
            idStr = XMLUtil.getTextChildValue(id);
            try {
                filterIds.add(Integer.valueOf(idStr));
            } catch (Exception e) {
                filterIds.add(idStr);
            }
        }

        cachedFilter = new CachedFilter(reportId, filterId, filterValues, filterIds, date, null, null);

        return cachedFilter;
    }

    /**
     * Parses the bytes as UTF-8 XML and chooses the reader by the version element, treating an
     * absent element as 1. Null bytes or a document without a cachedfilter element give null; an
     * unknown version or any parse failure becomes an ActionErrorsException keyed error.process.
     */
    private CachedFilter parseFilterXml(byte[] xmlBytes) throws ActionErrorsException {
        CachedFilter cachedFilter = null;
        Element cachedfilterEl = null;

        if (xmlBytes == null) {
            return null;
        }

        try {
            Document doc = XMLUtil.readDocument(new ByteArrayInputStream(xmlBytes), "UTF-8");
            cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilter");
            if (cachedfilterEl == null) {
                return null;
            }

            int version = 1;
            Element versionElement = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "version");
            if (versionElement == null) {
                version = 1;
            } else {
                version = Integer.parseInt(XMLUtil.getTextChildValue(versionElement));
            }

            if (version == 1) {
                cachedFilter = parseFilterXmlV1(doc);
            } else if (version == 2) {
                cachedFilter = parseFilterXmlV2(doc);
            } else {
                throw new Exception("Unsupported version: " + version);
            }
        } catch (Exception e) {
            log.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
        }
        return cachedFilter;
    }

    /**
     * Get a cached filter object
     */
    public CachedFilter getCachedFilter(DBAction action, Integer reportFilterId, Integer userId, String clientRef, FilterContext context)
            throws ActionErrorsException {
        // Loads the ReportFilterBean by id, on the caller's connection if one is given, and
        // delegates. An ActionErrorsException passes through unchanged; any other failure becomes
        // a generic load error.
        try {
            ReportFilterBean filterBean = loadReportFilter(action, reportFilterId);
            return getCachedFilter(action, filterBean, userId, clientRef, context);
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        }
    }

    /**
     * Look for Org or reporting source client design reference
     */
    private ReportViewSourceBean findClientSource(DBAction action, Integer orgId, String clientRef) throws ActionErrorsException {
        // Asks ReportViewSourceManager for the source configured for this id and client reference,
        // returning null when there is none; a connection is opened and closed here only when the
        // caller passed none.
        boolean useExisting = action != null;

        try {
            if (!useExisting) {
                action = new DBAction("Find Source for Client");
            }

            ReportViewSourceBean testBean = new ReportViewSourceManager().clientSourceForClientOrg(action, orgId, clientRef);

            if (testBean != null) {
                return testBean;
            }

            return null;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
        } finally {
            try {
                if ((!useExisting) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Get the cached filter values
     */
    public CachedFilter getCachedFilter(DBAction action, ReportFilterBean filterBean, Integer userId, String clientRef, FilterContext context)
            throws ActionErrorsException {
        // A null client reference becomes an empty string, so cache keys and the CLIENTREFID
        // restriction never hold the text null.
        if (clientRef == null) {
            clientRef = "";
        }

        if (filterBean == null) {
            return null;
        }

        if ((filterBean.getFilterId() == null) || (Const.ZERO.equals(filterBean.getFilterId()))) {
            return null;
        }

        // For view-level filters the view's own filter replaces the report filter, so lookups and
        // cache keys use the view filter's id.
        if (ReportViewLevelFilterBean.isViewLevelFilter(filterBean)) {
            // Base to interact with is the view one
            ReportFilterBean tempFilterBean = context.getViewFilterForReportFilter(filterBean.getFilterId());
            if (tempFilterBean != null) {
                filterBean = tempFilterBean;
            }
        }

        // The context's filter group id for the filter is passed as the report id of the
        // definition.
        FilterDefinition definition = loadFilterDefinition(action, context.getFilterGroupId(filterBean.getFilterId()), filterBean.getFilterId(),
                context);
        // Three outcomes follow: no definition and no document gives null; no definition but a
        // document parses the document; a definition reads the database.
        if ((definition == null) && ((filterBean.getCacheDocumentId() == null) || (Const.ZERO.equals(filterBean.getCacheDocumentId())))) {
            // No caching options (document or definition)
            return null;
        } else if (definition == null) {
            // Load from the document
            lockKey(filterBean.getFilterId().toString());
            try {
                // The filter id string serves as both lock and cache key, so under the lock only
                // the first caller parses the document and later callers find its entry. A parse
                // failure is logged and leaves the entry absent; the call then returns null, and
                // the next call tries again. Document entries have no view group.
                CacheEntry entry = filterCache.get(filterBean.getFilterId().toString());
                if (entry == null) {
                    try {
                        CachedFilter cachedFilter = parseFilterXml(DocumentCache.getInstance().getDocumentData(action, filterBean.getCacheDocumentId()));
                        if (cachedFilter != null) {
                            entry = new CacheEntry();
                            entry.value = cachedFilter;
                            entry.created = System.currentTimeMillis();
                            entry.hasValues = true;
                            entry.empty = false;

                            filterCache.put(filterBean.getFilterId().toString(), entry);
                        }
                    } catch (Exception e) {
                        log.warn("Error loading cached filter: " + e, e);
                    }
                }

                if (entry == null) {
                    return null;
                } else {
                    entry.lastAccessed = System.currentTimeMillis();
                    return (CachedFilter) entry.value;
                }
            } finally {
                unlockKey(filterBean.getFilterId().toString());
            }
        } else {
            // Cached Filter using database source
            boolean multiTops = false;
            HashMap<String, String[]> filterValuesByCode = null;
            String cacheKey = null;
            ReportViewSourceBean clientSource = null;

            CacheMethod method = cacheMethod;

            // Holds every hierarchy key whose chain contains the requested filter. The first one
            // from the set's iterator is used as theFilterId, and more than one marks a filter
            // shared by several chains.
            HashSet<Integer> topIds = definition.getTopFilterIds(filterBean.getFilterId());
            Integer theFilterId = topIds.iterator().next();
            if (topIds.size() > 1) {
                multiTops = true;
            }
            // Fixed to true, so in the no-access branch a shared filter that misses the cache is
            // merged from all its chains.
            boolean useTop = true;

            // Handle on demand cache filters
            if (definition.onDemand) {
                // On-demand definitions bypass filterCache. Values for the whole level chain are
                // loaded once per request through CachedFilterProcess and memoised in the context
                // under the cached filter id. The client org comes from the client reference,
                // falling back to Const.UNO when the lookup fails or finds nothing.
                Integer clientOrgId = null;
                try {
                    clientOrgId = OrgCache.getInstance().getOrgForInternalReferenceId(clientRef);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (clientOrgId == null) {
                    clientOrgId = Const.UNO;
                }

                OnDemandContext onDemandContext = new OnDemandContext();
                onDemandContext.user = userId;
                onDemandContext.reportId = filterBean.getReportId();
                onDemandContext.clientRef = clientRef;
                onDemandContext.orgId = clientOrgId;
                clientSource = null;

                CachedFilterProcess filterProcess = CachedFilterProcess.createForContext(context, onDemandContext, definition.viewFilterGroupId);

                Map<Integer, Object[][]> values = context.getOnDemandCachedFilters().get(definition.cachedFilterId);
                if (values == null) {
                    values = filterProcess.loadValuesForFilterHierarchy(new ArrayList<CachedFilterBean>(Arrays.asList(definition.filterBeans)));
                    context.getOnDemandCachedFilters().put(definition.cachedFilterId, values);
                }

                // The context map holds one value array per top filter id; getTopFilterId picks
                // the requested filter's chain.
                Object[][] result = values.get(definition.getTopFilterId(filterBean.getFilterId()));
                CachedFilter filter = new CachedFilter(definition.reportId, filterBean.getFilterId(), result, definition.getFilterPath(filterBean
                        .getFilterId()), new Date(System.currentTimeMillis()), null, definition.viewFilterGroupId);

                if (log.isDebugEnabled()) {
                    StringBuffer sb = new StringBuffer(100);
                    for (Object obj : filter.getFilterIds()) {
                        sb.append(obj);
                        sb.append(",");
                    }
                    log.debug("===== On Demand Cached Filter ====");
                    log.debug("Filter Ids: " + sb.toString());
                }

                return buildFilterResult(definition, filter.getFilterValues(), filterBean.getFilterId());
            }

            // Without access filters, all users share one entry. A shared filter uses
            // cachedFilterId|filterId, which keeps each requested filter's merged rows apart. Any
            // other filter uses cachedFilterId|topId, which matches the key that
            // loadFilterWithCache stores under. NO_CACHE skips this lookup.
            if (!definition.hasAccessFilters) {
                CacheEntry entry = null;
                if (method != CacheMethod.NO_CACHE) {
                    if (multiTops) {
                        cacheKey = definition.cachedFilterId.toString() + "|" + filterBean.getFilterId();
                        entry = filterCache.get(cacheKey);
                    } else {
                        cacheKey = definition.cachedFilterId.toString() + "|" + theFilterId;
                        entry = filterCache.get(cacheKey);
                    }
                }

                CachedFilter tempFilter = null;
                if (entry == null) {
                    // Load the (standard) Cached Filter object from db
                    if (useTop && multiTops) {
                        // Under NO_CACHE, cacheKey is null and loadMergedFilter stores nothing.
                        tempFilter = loadMergedFilter(action, topIds, filterBean, definition, filterValuesByCode, cacheKey, null, null);
                    } else {
                        tempFilter = loadFilterWithCache(action, definition, theFilterId, null, null, null);
                    }
                } else {
                    tempFilter = (CachedFilter) entry.value;
                }

                if (log.isDebugEnabled()) {
                    StringBuffer sb = new StringBuffer(100);
                    for (Object obj : tempFilter.getFilterIds()) {
                        sb.append(obj);
                        sb.append(",");
                    }
                    log.debug("===== Standard Cached Filter ====");
                    log.debug("Filter Ids: " + sb.toString());
                }

                // Truncates the rows to the requested filter's path before returning.
                return buildFilterResult(definition, tempFilter.getFilterValues(), filterBean.getFilterId());
            } else {
                // Access Filters
                boolean[] accessFilterFlags = new boolean[definition.filterBeans.length];

                // Maps each access filter code to the user's authorised values. A missing code
                // means unrestricted and an empty array means nothing is authorised, the rule both
                // loaders apply.
                filterValuesByCode = new HashMap<String, String[]>();

                // Starts as the context source and is replaced when a source substitution level
                // resolves a client source; levels processed after that one use the replaced
                // value.
                Integer sourceId = context.getSourceId();
                clientSource = null;

                OrgCache org = null;

                try {
                    // A failure to obtain OrgCache aborts with an unchecked exception.
                    org = OrgCache.getInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Could not create org cache");
                }

                // Load the access filter values for the user
                for (int i = 0; i < definition.filterBeans.length; i++) {
                    CachedFilterBean filt = definition.filterBeans[i];
                    if (filt.getAccessFilterCode() != null) {
                        accessFilterFlags[i] = true;

                        // CLIENTREFID levels are limited to the request's client reference, which
                        // is "" when none was given.
                        if ("CLIENTREFID".equals(filt.getAccessFilterCode())) {
                            filterValuesByCode.put(filt.getAccessFilterCode(), new String[] { clientRef });
                        } else if ("SOURCESUBSTITUTION".equals(filt.getCachedFilterTypeCode())) {
                            // Source substitution

                            Integer reportSourceId = context.getSourceId();
                            // When the filter's group is the report itself, the report header's
                            // source replaces the context source. A client-specific source for the
                            // client reference, when one exists, then becomes the only authorised
                            // value for this level.
                            if (context.getFilterGroupId(filterBean.getFilterId()).equals(filterBean.getReportId())) {
                                reportSourceId = ReportDefinitionCache.getInstance().getReportDefinition(filterBean.getReportId()).getReportHeader()
                                        .getSourceId();
                            }
                            clientSource = findClientSource(action, reportSourceId, clientRef);

                            if (clientSource != null) {
                                sourceId = clientSource.getSourceId();

                            } else {
                                sourceId = reportSourceId;
                            }
                            filterValuesByCode.put(filt.getAccessFilterCode(), new String[] { sourceId.toString() });
                        } else {
                            ArrayList<ReportSourceFilterBean> sourceFilterList = null;

                            // Source filters are read for the context source unless child source
                            // filter inheritance is switched on, either for organisation Const.UNO
                            // or for the source; in that case the possibly substituted sourceId is
                            // used.
                            if ((!"TRUE".equalsIgnoreCase(org.getOrgParm(Const.UNO, "INHERITCHILDSOURCEFILTERS")))
                                    && (!context.getSource().getInheritChildSourceFilters())) {
                                sourceFilterList = MIReportProcess.getSourceFilters(context.getSourceId(), userId, filt.getAccessFilterCode());
                            } else {
                                sourceFilterList = MIReportProcess.getSourceFilters(sourceId, userId, filt.getAccessFilterCode());
                            }

                            String[] values = new String[sourceFilterList.size()];
                            String wildCard = ReportFilterProcess.retrieveSourceFilterWildCardCode();
                            boolean foundWildCard = false;
                            ReportSourceFilterBean sourceBean = null;
                            for (int k = 0; k < sourceFilterList.size(); k++) {
                                sourceBean = sourceFilterList.get(k);
                                values[k] = sourceBean.getInternalRefId();

                                // Holding the wildcard code leaves this code out of the map, which
                                // makes the level unrestricted for this user.
                                if ((wildCard != null) && (wildCard.equals(values[k]))) {
                                    foundWildCard = true;
                                }
                            }

                            if (!foundWildCard) {
                                filterValuesByCode.put(filt.getAccessFilterCode(), values);
                            }

                        }
                    } else {
                        accessFilterFlags[i] = false;
                    }
                }

                switch (method) {
                // Keys each combination of authorised values across the access levels, in
                // filterBeans order, joined by "|", with * for an unrestricted level. Example:
                // values [N, S] then [x, y] give N|x, S|x, N|y and S|y, while [N, S] then an
                // unrestricted level give N|* and S|*. Each combination is cached separately, so
                // users with the same rights share entries.
                case CACHE_BY_SOURCEFILTERCODE: {
                    // Multiple filters based on combo of authorised access filters
                    ArrayList<String> authorisedValues = new ArrayList<String>();
                    String[] temp = null;
                    int numAccessFilters = 0;
                    int numFilterRows = 0;
                    for (int i = 0; i < definition.filterBeans.length; i++) {
                        if (accessFilterFlags[i]) {
                            numAccessFilters++;
                            temp = filterValuesByCode.get(definition.filterBeans[i].getAccessFilterCode());
                            if (temp == null) {
                                // No entry means no restriction (eg. wildcard access)
                                temp = new String[] { "*" };
                            }

                            ArrayList<String> values = new ArrayList<String>();
                            for (int j = 0; j < temp.length; j++) {
                                if (authorisedValues.size() == 0) {
                                    values.add(temp[j]);
                                } else {
                                    for (int k = 0; k < authorisedValues.size(); k++) {
                                        values.add(authorisedValues.get(k) + "|" + temp[j]);
                                    }
                                }
                            }
                            authorisedValues = values;
                        }
                    }
                    temp = null;

                    ArrayList<Object[][]> values = new ArrayList<Object[][]>();
                    // One lock per cached filter and top filter covers all of its combinations, so
                    // two users missing overlapping combinations do not load them at the same
                    // time.
                    lockKey(definition.cachedFilterId + "|" + theFilterId);

                    String theKey = null;
                    CacheEntry entry = null;
                    try {
                        temp = null;
                        // Walking backwards lets hits be removed from authorisedValues without
                        // skipping entries; what remains are the combinations still to load.
                        for (int i = authorisedValues.size() - 1; i >= 0; i--) {
                            theKey = definition.cachedFilterId + "|" + theFilterId + "|" + authorisedValues.get(i);
                            entry = filterCache.get(theKey);
                            if (entry != null) {
                                // Prevent processing below
                                authorisedValues.remove(i);

                                entry.lastAccessed = System.currentTimeMillis();
                                if (!entry.empty) {
                                    CachedFilter tempFilter = (CachedFilter) entry.value;
                                    values.add(tempFilter.getFilterValues());
                                    numFilterRows += tempFilter.getFilterValues().length;
                                }
                            }
                        }

                        if (authorisedValues.size() > 0) {
                            try {
                                // Load the (standard) Cached Filter object from db

                                CachedFilter tempFilter = loadFilter(action, definition, theFilterId, filterValuesByCode);

                                // Find the rows for each filterCode
                                HashMap<String, List<Object[]>> filterRowsByKey = new HashMap<String, List<Object[]>>();
                                // A single database load with all of the user's restrictions
                                // covers every missing combination; its rows are then grouped by
                                // the same combination key.
                                String key = null;
                                List<Object[]> tempRows = null;

                                List<Integer> hierarchyList = definition.hierarchy.get(theFilterId);

                                // The key is rebuilt from the row's access-level columns in
                                // hierarchy order: * where the code is unrestricted, the value
                                // otherwise, joined by "|". Example: row [N, Paris, x] whose first
                                // and third levels are access levels gives N|x. Rows for
                                // combinations already cached are grouped too but not stored
                                // again.
                                for (int i = 0; i < tempFilter.getFilterValues().length; i++) {
                                    key = "";
                                    Object[] objs = new Object[hierarchyList.size()];
                                    for (int j = 0; j < hierarchyList.size(); j++) {
                                        Object obj = tempFilter.getFilterValues()[i][j];
                                        CachedFilterBean keyBean = definition.filterBeans[hierarchyList.get(j) - 1];
                                        if (accessFilterFlags[hierarchyList.get(j) - 1]) {
                                            if (!filterValuesByCode.containsKey(keyBean.getAccessFilterCode())) {
                                                key = key.equals("") ? "*" : key + "|*";
                                            } else if (obj == null) {
                                                key = key + "|null";
                                            } else {
                                                if (key.equals("")) {
                                                    key = obj.toString();
                                                } else {
                                                    key = key + "|" + obj.toString();
                                                }
                                            }
                                        }

                                        objs[j] = obj;
                                    }

                                    tempRows = filterRowsByKey.get(key);
                                    if (tempRows == null) {
                                        tempRows = new ArrayList<Object[]>();
                                    }
                                    tempRows.add(objs);
                                    filterRowsByKey.put(key, tempRows);
                                }

                                Object[][] theObjs = null;
                                Iterator it = authorisedValues.iterator();
                                Date cacheDate = new Date(System.currentTimeMillis());
                                while (it.hasNext()) {
                                    temp = null;
                                    key = (String) it.next();
                                    tempRows = filterRowsByKey.get(key);
                                    theKey = definition.cachedFilterId + "|" + theFilterId + "|" + key;
                                    entry = new CacheEntry();
                                    entry.created = cacheDate.getTime();
                                    entry.hasValues = true;
                                    entry.viewGroupId = definition.viewFilterGroupId;

                                    // A combination with no rows is stored as an empty entry, so
                                    // later requests count it as loaded.
                                    if (tempRows == null) {
                                        entry.empty = true;
                                    } else {
                                        entry.empty = false;

                                        // Create the new Cached Filter object and add to the cache

                                        theObjs = tempRows.toArray(new Object[0][]);

                                        // Stored per combination with the path of the top filter;
                                        // its report id is the context's filter group id.
                                        tempFilter = new CachedFilter(context.getFilterGroupId(filterBean.getFilterId()), filterBean
                                                .getFilterId(), theObjs, definition.getFilterPath(theFilterId), cacheDate, null,
                                                definition.viewFilterGroupId);

                                        entry.value = tempFilter;

                                        values.add(tempFilter.getFilterValues());
                                        numFilterRows += tempFilter.getFilterValues().length;
                                    }
                                    // Registered with the view group so that a group flush removes
                                    // each combination.
                                    filterCache.put(theKey, entry);
                                    addViewLevelFilterEntry(definition.viewFilterGroupId, theKey);
                                }
                            } catch (ActionErrorsException e) {
                                log.warn("Error loading cached filter: " + e, e);
                                throw e;
                            } catch (Exception e) {
                                log.warn("Error loading cached filter: " + e, e);
                                throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
                            }
                        }
                    } finally {
                        unlockKey(definition.cachedFilterId + "|" + theFilterId);
                    }

                    // Nothing authorised, or no rows in any combination, returns null rather than
                    // an empty filter.
                    if (values.size() == 0) {
                        return null;
                    }

                    definition.getFilterPath(filterBean.getFilterId());

                    // Join together the list of Object[][] into one Object[][]

                    Object[][] objs = new Object[numFilterRows][definition.filterBeans.length];
                    int count = 0;
                    Object[][] tempObjs = null;
                    for (int i = 0; i < values.size(); i++) {
                        tempObjs = values.get(i);
                        System.arraycopy(tempObjs, 0, objs, count, tempObjs.length);
                        count += tempObjs.length;
                    }

                    CachedFilter returnFilter = buildFilterResult(definition, objs, filterBean.getFilterId());

                    return returnFilter;
                }
                // Keys on cachedFilterId|topId|userId|clientRef, with |filterId appended for a
                // shared filter. Without sharing, this equals the key loadFilterWithCache stores
                // under, so a later call finds that entry here. With sharing, loadMergedFilter
                // stores the merged rows under this key, and each chain is also cached under its
                // own user key.
                case CACHE_BY_USER: {
                    String k1 = null;
                    if (multiTops) {
                        k1 = definition.cachedFilterId.toString() + "|" + theFilterId + "|" + userId.toString() + "|" + clientRef + "|"
                                + filterBean.getFilterId();
                    } else {
                        k1 = definition.cachedFilterId.toString() + "|" + theFilterId + "|" + userId.toString() + "|" + clientRef;
                    }
                    lockKey(k1);
                    try {
                        CachedFilter filter = null;
                        String key = k1;
                        CacheEntry entry = filterCache.get(key);
                        if (entry == null) {
                            try {
                                if (multiTops) {
                                    filter = loadMergedFilter(action, topIds, filterBean, definition, filterValuesByCode, key, userId, clientRef);
                                } else {
                                    filter = loadFilterWithCache(action, definition, theFilterId, filterValuesByCode, userId, clientRef);
                                }
                            } catch (ActionErrorsException e) {
                                log.warn("Error loading cached filter: " + e, e);
                                throw e;
                            } catch (Exception e) {
                                log.warn("Error loading cached filter: " + e, e);
                                throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
                            }
                        } else {
                            filter = (CachedFilter) entry.value;
                        }

                        if (filter == null) {
                            return null;
                        }

                        return buildFilterResult(definition, filter.getFilterValues(), filterBean.getFilterId());
                    } finally {
                        unlockKey(k1);
                    }
                }
                // Access restrictions still apply, but with no user the key is
                // cachedFilterId|topId, and because cacheMethod is NO_CACHE nothing is stored.
                case NO_CACHE: {
                    // Load the Cached Filter
                    CachedFilter tempFilter = loadFilterWithCache(action, definition, theFilterId, filterValuesByCode, null, null);

                    return buildFilterResult(definition, tempFilter.getFilterValues(), filterBean.getFilterId());
                }
                default: {
                    log.warn("Unknown Cache Type");
                }

                }

                return null;
            }
        }
    }

    /**
     * Load the values of several top filters and merge them into one filter
     */
    private CachedFilter loadMergedFilter(DBAction action, HashSet<Integer> ids, ReportFilterBean filterBean, FilterDefinition definition,
            HashMap<String, String[]> filterCodeMap, String key, Integer userId, String clientRef) throws ActionErrorsException {
        // Loads every listed chain through loadFilterWithCache and keeps, from each row, only the
        // columns of the requested filter's path, removing duplicates by a text key of those
        // values. Example: chains 20 and 30 both rooted at value A, with requested root filter 10
        // and path [10], both give key |A|, so one row [A] survives. Row order follows the
        // HashMap.
        CachedFilter tempFilter = null;
        Iterator<Integer> it = ids.iterator();
        Integer theId = null;
        // The path includes the substitution column when the definition has one, so
        // buildFilterResult can drop it later.
        ArrayList<Object> filterIds = definition.getFilterPathWithSubstitutions(filterBean.getFilterId(), definition.hasSourceSubstitution);
        CachedFilter filter = new CachedFilter(filterBean.getReportId(), filterBean.getFilterId(), (Object[][]) null, filterIds, null, null,
                definition.viewFilterGroupId);
        HashMap<String, Object[]> rowMap = new HashMap<String, Object[]>();
        while (it.hasNext()) {
            theId = it.next();

            tempFilter = loadFilterWithCache(action, definition, theId, filterCodeMap, userId, clientRef);

            for (int m = 0; m < tempFilter.getFilterValues().length; m++) {
                Object[] objs = new Object[filterIds.size()];

                String rowKey = "|";
                for (int n = 0; n < filterIds.size(); n++) {
                    objs[n] = tempFilter.getFilterValues()[m][n];
                    rowKey = rowKey + tempFilter.getFilterValues()[m][n] + "|";
                }
                rowMap.put(rowKey, objs);
            }
        }

        Object[][] objs = new Object[rowMap.size()][filterIds.size()];
        Iterator<String> keyIt = rowMap.keySet().iterator();
        int count = 0;
        while (keyIt.hasNext()) {
            objs[count] = rowMap.get(keyIt.next());
            count++;
        }

        filter.setFilterValues(objs);

        tempFilter = filter;
        // Stored under the caller's key unless the cache method is NO_CACHE; the merged filter
        // carries no date.
        if ((tempFilter != null) && (cacheMethod != CacheMethod.NO_CACHE)) {
            CacheEntry entry = new CacheEntry();
            entry.value = tempFilter;
            entry.created = System.currentTimeMillis();
            entry.hasValues = true;
            entry.viewGroupId = definition.viewFilterGroupId;
            filterCache.put(key, entry);

            addViewLevelFilterEntry(definition.viewFilterGroupId, key);
        }
        return tempFilter;
    }

    /**
     * Build the filter result (with/without sub source)
     */
    private CachedFilter buildFilterResult(FilterDefinition definition, Object[][] filterValues, Integer filterId) {
        // Truncates each row to the requested filter's path. When the definition has a source
        // substitution, copying starts after column 0, and that column of the first row is
        // reported as the substituted source id. Example: rows [12, A, B] with path [10, 20] give
        // [A, B] and source 12. With no rows the source id stays null.
        CachedFilter filter = null;
        ArrayList<Object> filterIds = definition.getFilterPath(filterId);
        Object[][] filterValues2 = new Object[filterValues.length][];

        int offset = 0;

        Integer thisSourceId = null;
        if (definition.hasSourceSubstitution) {
            if (filterValues.length > 0) {
                // Parsed from the value's text, so the substitution column must hold an integer.
                thisSourceId = new Integer(filterValues[0][0].toString());
            }
            offset = 1;
        }

        for (int i = 0; i < filterValues.length; i++) {
            filterValues2[i] = new Object[filterIds.size()];
            System.arraycopy(filterValues[i], offset, filterValues2[i], 0, filterIds.size());
        }

        filter = new CachedFilter(definition.reportId, filterId, filterValues2, filterIds, new Date(System.currentTimeMillis()), thisSourceId,
                definition.viewFilterGroupId);

        return filter;
    }

    /**
     * Reads a version 1 cachedfilterquery document: ids, optional date, source id and SQL text,
     * plus, with includeValues, the Base64 XStream values and parent-to-child map. Parent code and
     * parent id are inserted at the front of filterIds, code first when both exist. Without values
     * they are always added; with values, only when the map exists.
     */
    private CachedFilterQuery parseQueryXmlV1(Document doc, boolean includeValues) throws Exception {
        CachedFilterQuery query = null;
        Element cachedfilterEl = null;

        cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilterquery");
        if (cachedfilterEl == null) {
            return null;
        }

        Integer reportId = Integer
                .valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "reportId")));
        Integer filterId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterId")));
        Date date = null;
        Element temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "date");
        if (temp != null) {
            date = new Date(Long.valueOf(XMLUtil.getTextChildValue(temp)));
        }

        String xmlStr = null;
        Object[] filterIdValues = null;
        if (includeValues) {
            Element filterIdValuesElement = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filtervalues");
            if (filterIdValuesElement != null) {
                xmlStr = Base64.decodeToUTF8String(XMLUtil.getTextChildValue(filterIdValuesElement));

                XStream xstream = new XStream();
                filterIdValues = (Object[]) xstream.fromXML(xmlStr);
            }
        }

        Element parentFilterIdEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentFilterId");
        Integer parentFilterId = null;
        if (parentFilterIdEl != null) {
            parentFilterId = Integer.valueOf(XMLUtil.getTextChildValue(parentFilterIdEl));
        }

        Element parentFilterCodeEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentAccessFilterCode");
        String parentFilterCode = null;

        if (parentFilterCodeEl != null) {
            parentFilterCode = XMLUtil.getTextChildValue(parentFilterCodeEl);
        }

        Map parentToChildMap = null;
        if (includeValues) {
            Element parentEl = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "parentfiltermap");
            if (parentEl != null) {
                xmlStr = Base64.decodeToUTF8String(XMLUtil.getTextChildValue(parentEl));

                XStream xstream = new XStream();
                parentToChildMap = (Map) xstream.fromXML(xmlStr);
            }
        }

        Integer sourceId = null;
        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "sourceId");
        if (temp != null) {
            sourceId = Integer.valueOf(XMLUtil.getTextChildValue(temp));
        }

        String sql = null;

        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "sql");
        if (temp != null) {
            sql = XMLUtil.getTextChildValue(temp);
        }

        ArrayList<Object> filterIds = new ArrayList<Object>();
        filterIds.add(filterId);
        if ((!includeValues) || (parentToChildMap != null)) {
            if (parentFilterId != null) {
                filterIds.add(0, parentFilterId);
            }

            if (parentFilterCode != null) {
                filterIds.add(0, parentFilterCode);
            }
        }

        Object[][] filterValues2 = null;
        // A single-level query turns each value into a one-column row. With several levels, rows
        // are {child, parent} pairs taken from the map, and the values stay null when no map was
        // read.
        if (filterIds.size() == 1) {
            if (filterIdValues != null) {
                filterValues2 = new Object[filterIdValues.length][];
                for (int i = 0; i < filterIdValues.length; i++) {
                    filterValues2[i] = new Object[1];
                    filterValues2[i][0] = filterIdValues[i];
                }
            }
        } else {

            if (parentToChildMap != null) {
                ArrayList<Object[]> valuesAL = null;
                valuesAL = new ArrayList<Object[]>();
                Object[] obj = null;

                Object key = null;
                for (Object parentId : parentToChildMap.keySet()) {
                    obj = (Object[]) parentToChildMap.get(parentId);
                    for (Object childId : obj) {
                        valuesAL.add(new Object[] { childId, parentId });
                    }
                }

                filterValues2 = valuesAL.toArray(new Object[0][]);
            }

        }

        query = new CachedFilterQuery(reportId, filterId, date, sourceId, sql, filterValues2, filterIds, null);

        return query;
    }

    /**
     * In version 2, values arrive as a ready Object[][] when includeValues is set, and filterIds
     * come from id elements as in parseFilterXmlV2, or are null when the document has no filterIds
     * element.
     */
    @SuppressWarnings("unchecked")
    private CachedFilterQuery parseQueryXmlV2(Document doc, boolean includeValues) throws Exception {
        CachedFilterQuery query = null;

        Element temp = null;
        Element cachedfilterEl = null;

        cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilterquery");
        if (cachedfilterEl == null) {
            return null;
        }

        Integer reportId = Integer
                .valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "reportId")));
        Integer filterId = Integer.valueOf(XMLUtil.getTextChildValue((Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterId")));
        Date date = null;
        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "date");
        if (temp != null) {
            date = new Date(Long.valueOf(XMLUtil.getTextChildValue(temp)));
        }

        String xmlStr = null;
        Object[][] filterIdValues = null;
        if (includeValues) {
            Element filterIdValuesElement = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filtervalues");
            if (filterIdValuesElement != null) {
                xmlStr = Base64.decodeToUTF8String(XMLUtil.getTextChildValue(filterIdValuesElement));

                XStream xstream = new XStream();
                filterIdValues = (Object[][]) xstream.fromXML(xmlStr);
            }
        }

        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "filterIds");
        ArrayList<Object> filterIds = null;
        if (temp != null) {
            filterIds = new ArrayList<Object>();
            String idStr = null;
            for (Node id : (ArrayList<Node>) (ArrayList) XMLUtil.getChildren(temp, Node.ELEMENT_NODE, "id")) {
                idStr = XMLUtil.getTextChildValue(id);
                try {
                    filterIds.add(Integer.valueOf(idStr));
                } catch (Exception e) {
                    filterIds.add(idStr);
                }
            }
        }

        Integer sourceId = null;
        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "sourceId");
        if (temp != null) {
            sourceId = Integer.valueOf(XMLUtil.getTextChildValue(temp));
        }

        String sql = null;

        temp = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "sql");
        if (temp != null) {
            sql = XMLUtil.getTextChildValue(temp);
        }
        query = new CachedFilterQuery(reportId, filterId, date, sourceId, sql, filterIdValues, filterIds, null);

        return query;
    }

    /**
     * Uses the same dispatch as parseFilterXml on the cachedfilterquery element, passing
     * includeValues through so values are decoded only when wanted.
     */
    private CachedFilterQuery parseQueryXml(byte[] xmlBytes, boolean includeValues) throws ActionErrorsException {
        CachedFilterQuery query = null;

        if (xmlBytes == null) {
            return null;
        }

        try {
            Document doc = XMLUtil.readDocument(new ByteArrayInputStream(xmlBytes), "UTF-8");
            Element cachedfilterEl = (Element) XMLUtil.getFirstChild(doc, Node.ELEMENT_NODE, "cachedfilterquery");
            if (cachedfilterEl == null) {
                return null;
            }

            int version = 1;
            Element versionElement = (Element) XMLUtil.getFirstChild(cachedfilterEl, Node.ELEMENT_NODE, "version");
            if (versionElement == null) {
                version = 1;
            } else {
                version = Integer.parseInt(XMLUtil.getTextChildValue(versionElement));
            }

            if (version == 1) {
                query = parseQueryXmlV1(doc, includeValues);
            } else if (version == 2) {
                query = parseQueryXmlV2(doc, includeValues);
            } else {
                throw new Exception("Unsupported version: " + version);
            }
        } catch (Exception e) {
            log.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
        }
        return query;
    }

    /**
     * Get the Cached Filter Query
     */
    public CachedFilterQuery getCachedFilterQuery(DBAction action, Integer reportFilterId, Integer userId, String clientRef, boolean includeValues,
            FilterContext context) throws ActionErrorsException {
        // Opens its own connection when none is given and closes it in finally. Every failure,
        // including an ActionErrorsException from the delegate, becomes a generic load error.
        boolean commit = (action != null);

        try {
            if (!commit) {
                action = new DBAction();
            }

            ReportFilterManager frm = new ReportFilterManager();
            ReportFilterBean filterBean = frm.selectReportFilter(action, reportFilterId);
            return getCachedFilterQuery(action, filterBean, userId, clientRef, includeValues, context);
        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if ((!commit) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Load the report filter bean
     */
    private ReportFilterBean loadReportFilter(DBAction action, Integer reportFilterId) throws Exception {
        // Loads one report filter on the given connection or a new one; exceptions reach the
        // caller unchanged.
        boolean commit = (action != null);

        try {
            if (!commit) {
                action = new DBAction();
            }

            ReportFilterManager frm = new ReportFilterManager();
            ReportFilterBean filterBean = frm.selectReportFilter(action, reportFilterId);
            return filterBean;
        } finally {
            try {
                if ((!commit) && (action != null)) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Get the Cached Filter Query, including values
     */
    public CachedFilterQuery getCachedFilterQuery(DBAction action, ReportFilterBean filterBean, Integer userId, String clientRef, FilterContext context)
            throws ActionErrorsException {
        return getCachedFilterQuery(action, filterBean, userId, clientRef, true, context);
    }

    /**
     * Get the Cached Filter Query
     */
    public CachedFilterQuery getCachedFilterQuery(DBAction action, ReportFilterBean filterBean, Integer userId, String clientRef, boolean includeValues,
            FilterContext context) throws ActionErrorsException {

        if (filterBean == null) {
            return null;
        }

        if ((filterBean.getFilterId() == null) || (Const.ZERO.equals(filterBean.getFilterId()))) {
            return null;
        }

        if (ReportViewLevelFilterBean.isViewLevelFilter(filterBean)) {
            // Base to interact with is the view one
            ReportFilterBean tempFilterBean = context.getViewFilterForReportFilter(filterBean.getFilterId());
            if (tempFilterBean != null) {
                filterBean = tempFilterBean;
            }
        }

        // Build up the cached filter definition
        FilterDefinition definition = loadFilterDefinition(action, context.getFilterGroupId(filterBean.getFilterId()), filterBean.getFilterId(), context);
        if ((definition == null) && ((filterBean.getCacheDocumentId() == null) || (Const.ZERO.equals(filterBean.getCacheDocumentId())))) {
            // No caching options (document or definition)
            return null;
        } else if (definition == null) {
            // Load from the document
            lockKey(filterBean.getFilterId().toString());
            try {
                CacheEntry entry = filterQueryCache.get(filterBean.getFilterId().toString());
                // A document entry is reparsed when it is missing, or when values are wanted and
                // the stored parse skipped them. The new entry replaces the old one and records
                // whether values were read.
                if ((entry == null) || ((includeValues) && (!entry.hasValues))) {
                    try {
                        CachedFilterQuery query = parseQueryXml(DocumentCache.getInstance().getDocumentData(action, filterBean.getCacheDocumentId()),
                                includeValues);
                        if (query != null) {
                            entry = new CacheEntry();
                            entry.value = query;
                            entry.created = System.currentTimeMillis();
                            entry.hasValues = includeValues;
                            entry.empty = false;
                            filterQueryCache.put(filterBean.getFilterId().toString(), entry);
                        }
                    } catch (Exception e) {
                        // A parse failure is logged and leaves the previous entry, if any, in
                        // place to be returned.
                        log.warn("Error loading cached filter: " + e, e);
                    }
                }
                if (entry == null) {
                    return null;
                } else {
                    entry.lastAccessed = System.currentTimeMillis();
                    return (CachedFilterQuery) entry.value;
                }
            } finally {
                unlockKey(filterBean.getFilterId().toString());
            }
        } else {
            // Get the sql for the queryId
            Integer sourceId = null;
            String sql = null;
            int i = 0;
            CachedFilterBean tempBean = null;

            // Finds the level for this filter and reads its source id and its SQL text via
            // TextProcess. i stays at that level, or equals the array length when the filter is
            // not among the levels.
            for (i = 0; i < definition.filterBeans.length; i++) {
                tempBean = definition.filterBeans[i];
                if (filterBean.getFilterId().equals(tempBean.getFilterId())) {
                    sourceId = tempBean.getSourceId();
                    TextEntityBean textBean = TextProcess.loadText(action, tempBean.getTextId());
                    if (textBean != null) {
                        sql = textBean.getText();
                    }
                    break;
                }
            }

            // Check whether any later filter has this filter as its parent
            boolean isRootQuery = false;
            // isRootQuery is true when the level was found and no later level names it as parent;
            // earlier levels are not checked, which relies on parents sorting before children.
            if (i < definition.filterBeans.length) {
                // Find the index
                isRootQuery = true;
                Integer tempIndex = definition.filterBeans[i].getFilterIndex();
                i++;
                for (; i < definition.filterBeans.length; i++) {
                    if (definition.filterBeans[i].getParentIndex().equals(tempIndex)) {
                        isRootQuery = false;
                        break;
                    }
                }
            }

            // Only such a level that lacks a source or SQL text yields null; a level with
            // children, or one not found, still yields a query object.
            if ((isRootQuery) && ((sourceId == null) || (Const.ZERO.equals(sourceId)) || (sql == null) || (sql.trim().length() == 0))) {
                return null;
            } else {
                Object[][] filterValues2 = null;

                // Create the new Cached Filter Query object
                CachedFilterQuery query = new CachedFilterQuery(context.getFilterGroupId(filterBean.getFilterId()), filterBean.getFilterId(), new Date(
                        System.currentTimeMillis()), null, null, (Object[][]) null, null, definition.viewFilterGroupId);

                // Source and SQL are set after construction, and the query's report id is the
                // context's filter group id.
                query.setSourceId(sourceId);
                query.setSql(sql);

                if (includeValues) {
                    // Values, their path and the substituted source come from getCachedFilter, so
                    // the same caching and access rules apply; a null filter leaves them unset.
                    CachedFilter filter = getCachedFilter(action, filterBean, userId, clientRef, context);

                    if (filter != null) {
                        query.setFilterValues(filter.getFilterValues());
                        query.setFilterIds(filter.getFilterIds());
                        query.setSubsitutedSourceId(filter.getSubsitutedSourceId());
                    }
                }

                return query;
            }
        }
    }

    /**
     * Remove the cached details for the filter
     */
    public void removeCachedFilter(ReportFilterBean filterBean) {
        // Flushes this filter as the primary call, which also notifies other nodes.
        removeCachedFilter(filterBean, true);
    }

    /**
     * Remove the cached details for the filter and its linked filter cache entries
     */
    public void removeCachedFilter(ReportFilterBean filterBean, boolean primary) {
        if (filterBean == null) {
            return;
        }

        removeCachedFilter(filterBean.getFilterId(), primary);
    }

    /**
     * Remove the cached details for the filter Id and its linked filter cache entries
     */
    public void removeCachedFilter(Integer filterId, boolean primary) {
        // Null or zero ids are ignored. Otherwise the filter id string is the key, and linked view
        // group keys are removed as well.
        if ((filterId == null) || (Const.ZERO.equals(filterId))) {
            return;
        }

        removeCachedFilter(filterId.toString(), filterId, true, primary);
    }

    /**
     * Remove the cached filter entry
     * 
     * @param cacheEntryKey
     * @param filterId
     * @param removeLinkedKeys
     *            also remove entries linked to the entry's view filter group
     * @param primary
     *            call on this JVM - other nodes are notified
     */
    public void removeCachedFilter(String cacheEntryKey, Integer filterId, boolean removeLinkedKeys, boolean primary) {
        // Under the key's lock, drops the key from both caches and drops the filter's meta
        // definition so that the next request rebuilds it; a null filter id is recovered from the
        // removed CachedFilter.
        if ((cacheEntryKey == null) && (filterId != null)) {
            cacheEntryKey = filterId.toString();
        }

        CacheEntry entry = null;
        lockKey(cacheEntryKey);
        try {
            entry = filterCache.remove(cacheEntryKey);
            filterQueryCache.remove(cacheEntryKey);

            if ((entry != null) && (filterId == null)) {
                filterId = ((CachedFilter) entry.value).getFilterId();
            }

            if (filterId != null) {
                metaFilterCache.remove(filterId);
            }
        } finally {
            unlockKey(cacheEntryKey);
        }

        // Linked keys are removed with removeLinkedKeys false, so flushing a group does not start
        // further group flushes from each of its members.
        if ((removeLinkedKeys) && (entry != null) && (entry.viewGroupId != null)) {
            removeCacheFiltersForViewFilterGroup(entry.viewGroupId, primary);
        }

        // Only a primary call with a known filter id notifies other nodes; passing primary false
        // applies a flush locally without any notification.
        if ((primary) && (filterId != null)) {
            // Notify other nodes
            ClusterManagement clManager = ClusterManagement.getInstance();
            if (clManager != null) {
                clManager.notifyCachedFilterFlush(filterId);
            }
        }
    }

    /**
     * Clear all (related) cache filters for supplied view filter group
     */
    public void removeCacheFiltersForViewFilterGroup(Integer viewFilterGroupId, boolean primary) {
        // Removes every key registered for the group on this node and then forgets the group. The
        // key set is concurrent, so adds made meanwhile do not break the loop.
        Set<String> keys = viewLevelEntries.get(viewFilterGroupId);
        if (keys == null) {
            return;
        }

        for (String key : keys) {
            removeCachedFilter(key, null, false, primary);
        }

        viewLevelEntries.remove(viewFilterGroupId);
    }

    /**
     * Destroy the cache
     */
    public void shutdown() {
    }

    public CacheMethod getCacheMethod() {
        return cacheMethod;
    }

    public FilterValueJoinMethod getJoinMethod() {
        return joinMethod;
    }

    /**
     * Obtain the current size of the filter cache
     */
    public int getCachedFilterMapSize() {
        filterCache.getCacheStats();
        return filterCache.getCurrentSize();
    }

    /**
     * Obtain the current size of the filter query cache
     */
    public int getCachedFilterQueryMapSize() {
        filterQueryCache.getCacheStats();
        return filterQueryCache.getCurrentSize();
    }

    /**
     * Obtain the current size of the meta filter cache
     */
    public int getMetaFilterMapSize() {
        metaFilterCache.getCacheStats();
        return metaFilterCache.getCurrentSize();
    }

    /**
     * Obtain the maximum size of the filter cache
     */
    public int getCachedFilterMapMaxSize() {
        return filterCache.getCacheSize();
    }

    /**
     * Obtain the maximum size of the filter query cache
     */
    public int getCachedFilterQueryMapMaxSize() {
        return filterQueryCache.getCacheSize();
    }

    /**
     * Obtain the maximum size of the meta filter cache
     */
    public int getMetaFilterMapMaxSize() {
        return metaFilterCache.getCacheSize();
    }

    /**
     * Obtain the timeout of the cached filter values
     */
    public long getCachedFilterMapTimeout() {
        return filterCache.getMaxAge();
    }

    /**
     * Obtain the timeout of the cached filter query values
     */
    public long getCachedFilterQueryMapTimeout() {
        return filterQueryCache.getMaxAge();
    }

    /**
     * Obtain the timeout of the meta filter values
     */
    public long getMetaFilterMapTimeout() {
        return metaFilterCache.getMaxAge();
    }

    /**
     * Get a list of cached cache entries with statistics
     */
    public ArrayList<KeyValuePair<String>> getCachedFilterMapStats() {
        return filterCache.getCacheStats();
    }

    /**
     * Get a list of cached query cache entries with statistics
     */
    public ArrayList<KeyValuePair<String>> getCachedFilterQueryMapStats() {
        return filterQueryCache.getCacheStats();
    }

    /**
     * Get a list of meta filter cache entries with statistics
     */
    public ArrayList<KeyValuePair<String>> getMetaFilterMapStats() {
        return metaFilterCache.getCacheStats();
    }

    /**
     * Counts view filter groups that have registered keys, not the keys themselves.
     */
    public int getViewLevelCachedFilterMapSize() {
        return viewLevelEntries.size();
    }

    /**
     * Obtain the configured batch size
     */
    public int getBatchSize() {
        // Always positive, since initialise replaces zero and negative values with the default.
        return batchSize;
    }
}
