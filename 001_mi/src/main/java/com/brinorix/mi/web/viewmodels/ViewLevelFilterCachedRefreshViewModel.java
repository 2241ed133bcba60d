package com.brinorix.mi.web.viewmodels;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DBAction;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * View model of the result of refreshing the cached values of the view level filters being
 * edited: each filter of the group with the time its values were cached (none when it has no
 * cached values).
 */
public class ViewLevelFilterCachedRefreshViewModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ViewLevelFilterCachedRefreshViewModel.class);

    /**
     * One filter with its cache time.
     */
    public static class CachedFilterItem implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Integer filterId;
        private final String description;
        private final Timestamp cacheTime;

        public CachedFilterItem(Integer filterId, String description, Timestamp cacheTime)
        {
            this.filterId = filterId;
            this.description = description;
            this.cacheTime = cacheTime;
        }

        public Integer getFilterId()
        {
            return filterId;
        }

        public String getDescription()
        {
            return description;
        }

        /** @return when the filter's values were cached, null when they are not */
        public Timestamp getCacheTime()
        {
            return cacheTime;
        }
    }

    private final List<CachedFilterItem> filters;

    protected ViewLevelFilterCachedRefreshViewModel(List<CachedFilterItem> filters)
    {
        this.filters = filters;
    }

    /**
     * Reads the cache times of the filters of the group being edited (cached filter rows of a view
     * level filter are kept under the id of its filter group).
     * @param form the user's form, editing a view
     * @param sb the session
     * @return the view model
     * @throws Exception when the cache rows cannot be read
     */
    public static ViewLevelFilterCachedRefreshViewModel createInstance(MIForm form, SessionBean sb) throws Exception
    {
        ViewLevelFilterContext context = ViewLevelFilterContext.createInstanceForViewEditing(form);
        List<CachedFilterItem> items = new ArrayList<CachedFilterItem>();
        DBAction action = null;
        try
        {
            action = new DBAction();
            CachedFilterManager manager = new CachedFilterManager();
            for (ReportFilterBean filter : context.getPromptFilters())
            {
                Integer groupId = context.getFilterGroupId(filter.getFilterId());
                CachedFilterBean cached = groupId == null ? null
                        : manager.selectCachedFilterByFilterId(action, groupId, filter.getFilterId());
                items.add(new CachedFilterItem(filter.getFilterId(), context.getFilterDescription(filter.getFilterId(), sb),
                        cached == null ? null : cached.getCacheTime()));
            }
        }
        finally
        {
            DBAction.safeDisconnect(action, logger);
        }
        return new ViewLevelFilterCachedRefreshViewModel(items);
    }

    public List<CachedFilterItem> getFilters()
    {
        return filters;
    }
}
