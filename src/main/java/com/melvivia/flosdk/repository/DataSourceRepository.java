/*
 * Looks up, inserts and updates DataSource rows through the shared greenDAO session of
 * SdkDatabase. findMatching and findDefault both reduce to one query on connection type and name,
 * so a caller can look a source up before deciding whether to insert or update it.
 */
package com.melvivia.flosdk.repository;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.enums.MobileRadioactiveType;
import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.DataSourceDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DataSourceRepository {

    /**
     * A stored source is the same source when its connection type and name match.
     */
    public DataSource findMatching(DataSource source) {
        return find(source.getMobileRadioactiveType(), source.getConnectionName());
    }

    /**
     * The Wi-Fi source that takes Wi-Fi bytes counted while the device is on mobile data: the
     * placeholder named "UNKNOWN" that DataUsageTracker inserts when there is none yet.
     */
    public DataSource findDefault() {
        return find(MobileRadioactiveType.WIFI.name(), "UNKNOWN");
    }

    private DataSource find(String type, String name) {
        QueryBuilder<DataSource> qb = SdkDatabase.getInstance().getSession().getDataSourceDao().queryBuilder();
        // A null argument is matched with IS NULL, because an SQL equality test against NULL never
        // matches a row.
        qb.where(type == null ? DataSourceDao.Properties.MobileRadioactiveType.isNull() : DataSourceDao.Properties.MobileRadioactiveType.eq(type),
                name == null ? DataSourceDao.Properties.ConnectionName.isNull() : DataSourceDao.Properties.ConnectionName.eq(name));
        // When several rows match, the one with the lowest id, the earliest inserted, is returned;
        // when none match, null is returned.
        List<DataSource> sources = qb.orderAsc(DataSourceDao.Properties.Id).limit(1).list();
        return sources.isEmpty() ? null : sources.get(0);
    }

    /**
     * Returns the same object, now carrying its row id.
     */
    public DataSource insert(DataSource source) {
        SdkDatabase.getInstance().getSession().getDataSourceDao().insert(source);
        return source;
    }

    public void update(DataSource source) {
        SdkDatabase.getInstance().getSession().getDataSourceDao().update(source);
    }
}
