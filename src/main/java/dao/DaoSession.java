/*
 * Builds, for one database, a DAO for each of the schema's three entities, each on its own copy of
 * the master's config. The identity scope of the chosen type (a cache of loaded entities)
 * therefore belongs to this session alone. The DAOs are registered by entity class so the
 * session's generic methods can reach them. clear empties every cache without touching the rows in
 * the database.
 */
package dao;

import com.melrotia.bluetooth.light.greendao.CardPinDataDao;
import com.melrotia.bluetooth.light.greendao.EmergencyLampResultDataDao;
import com.melrotia.bluetooth.light.greendao.LocalPinLampDataDao;
import com.melrotia.bluetooth.light.model.CardPinData;
import com.melrotia.bluetooth.light.model.EmergencyLampResultData;
import com.melrotia.bluetooth.light.model.LocalPinLampData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * A session on one database: the DAOs of the schema's entities, sharing an identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies; clear empties the identity scopes these copies hold.
     */
    private final DaoConfig cardPinDataDaoConfig;
    private final DaoConfig emergencyLampResultDataDaoConfig;
    private final DaoConfig localPinLampDataDaoConfig;

    private final CardPinDataDao cardPinDataDao;
    private final EmergencyLampResultDataDao emergencyLampResultDataDao;
    private final LocalPinLampDataDao localPinLampDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the three DAO classes; if one is missing, get
        // returns null and clone throws.
        cardPinDataDaoConfig = daoConfigMap.get(CardPinDataDao.class).clone();
        cardPinDataDaoConfig.initIdentityScope(type);

        emergencyLampResultDataDaoConfig = daoConfigMap.get(EmergencyLampResultDataDao.class).clone();
        emergencyLampResultDataDaoConfig.initIdentityScope(type);

        localPinLampDataDaoConfig = daoConfigMap.get(LocalPinLampDataDao.class).clone();
        localPinLampDataDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its config has its identity scope, since the DAO takes its
        // scope from the config it is given.
        cardPinDataDao = new CardPinDataDao(cardPinDataDaoConfig, this);
        emergencyLampResultDataDao = new EmergencyLampResultDataDao(emergencyLampResultDataDaoConfig, this);
        localPinLampDataDao = new LocalPinLampDataDao(localPinLampDataDaoConfig, this);

        // Registration maps each entity class to its DAO, which the session's generic insert, load
        // and delete calls look up.
        registerDao(CardPinData.class, cardPinDataDao);
        registerDao(EmergencyLampResultData.class, emergencyLampResultDataDao);
        registerDao(LocalPinLampData.class, localPinLampDataDao);
    }

    public void clear() {
        cardPinDataDaoConfig.clearIdentityScope();
        emergencyLampResultDataDaoConfig.clearIdentityScope();
        localPinLampDataDaoConfig.clearIdentityScope();
    }

    public CardPinDataDao getCardPinDataDao() {
        return cardPinDataDao;
    }

    public EmergencyLampResultDataDao getEmergencyLampResultDataDao() {
        return emergencyLampResultDataDao;
    }

    public LocalPinLampDataDao getLocalPinLampDataDao() {
        return localPinLampDataDao;
    }
}
