/*
 * Defines the six-table SQLite schema behind the app's Room database and hands out one data-access
 * object per entity. createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops and
 * validates the tables. Three things must stay in step: the CREATE statements, the TableInfo
 * expectations in onValidateSchema, and the table list in createInvalidationTracker. If they
 * drift, opening an existing file fails validation, or writes stop reaching observers. The DAO
 * getters build each implementation once and pass it this database, so all of them share one open
 * helper and one tracker. clearAllTables empties every table in one transaction and then compacts
 * the file.
 */
package com.dalrivio.callcontrolforbroadworks;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao_Impl;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Overrides the six DAO accessors declared by CCBWDatabase; each DAO receives this object, so they
 * all run on the same connection and invalidation tracker.
 */
public final class CCBWDatabase_Impl extends CCBWDatabase {
  /**
   * Each DAO field starts null and is assigned at most once, under the monitor of this database;
   * volatile makes that assignment visible to threads taking the unlocked fast path in the
   * getters.
   */
  private volatile BlueCloudCalendarAppointmentDao _blueCloudCalendarAppointmentDao;

  private volatile BlueCloudContactDao _blueCloudContactDao;

  private volatile BlueCloudPresenceDao _blueCloudPresenceDao;

  private volatile DirectoryDetailsDao _directoryDetailsDao;

  private volatile PresenceDao _presenceDao;

  private volatile CCNamesDao _cCNamesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(16) gives schema version 16, which RoomOpenHelper compares with the file's stored
    // version to choose between onCreate and a migration. The first string passed after the
    // delegate must equal the value inserted into room_master_table in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(16) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes a rerun against a partly built file harmless. Each NOT NULL here
        // must match a notNull=true column in onValidateSchema; for example, CalendarPresence
        // INTEGER NOT NULL pairs with Column("CalendarPresence", "INTEGER", true, 0, ...).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudContact` (`ScaleUserId` TEXT NOT NULL, `Id` TEXT, `CalendarPresence` INTEGER NOT NULL, `CallPresence` INTEGER NOT NULL, `ExtendedPresence` INTEGER NOT NULL, `JobPrivatePresence` INTEGER NOT NULL, PRIMARY KEY(`ScaleUserId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudPresence` (`ScaleUserId` TEXT NOT NULL, `ContactId` TEXT, `BusyState` TEXT, `ExpectedIdleTime` TEXT, `Details` TEXT, `Source` TEXT, `error` TEXT, PRIMARY KEY(`ScaleUserId`))");
        // The primary key is ScaleUserId alone, so this table holds at most one appointment row
        // per ScaleUserId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlueCloudCalendarAppointment` (`TAG` TEXT, `ScaleUserId` TEXT NOT NULL, `StartTime` TEXT, `EndTime` TEXT, `Subject` TEXT, `BusyState` INTEGER NOT NULL, `duration` TEXT, `timeofday` TEXT, PRIMARY KEY(`ScaleUserId`))");
        // 29 columns, and the capacity 29 of _columnsEnterpriseDirectory counts them, so adding a
        // column here also needs a matching put in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `enterprise_directory` (`userId` TEXT NOT NULL, `firstName` TEXT, `lastName` TEXT, `groupId` TEXT, `serviceProvider` TEXT, `number` TEXT, `extension` TEXT, `additionalDetails_mobile` TEXT, `additionalDetails_department` TEXT, `additionalDetails_emailAddress` TEXT, `additionalDetails_title` TEXT, `dnd` INTEGER NOT NULL, `bc_active` INTEGER NOT NULL, `bc_ContactId` TEXT, `bc_BusyState` TEXT, `pa_active` INTEGER NOT NULL, `pa_presence` TEXT, `pa_expirationTime` TEXT, `hookStatus` TEXT, `callState` TEXT, `displayName` TEXT, `sortName` TEXT, `alternate_sortName` TEXT, `isVirtualUser` INTEGER NOT NULL, `source` TEXT, `searchdata` TEXT, `nameLooksLikeAPhoneNumber` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `phone_contact_id` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Presence` (`userId` TEXT NOT NULL, `presence` TEXT, `expirationTime` TEXT, `active` INTEGER NOT NULL, `error` TEXT, `enableExpirationTime` INTEGER NOT NULL, `enableTransferToAttendant` INTEGER NOT NULL, `attendantNumber` TEXT, `ringSplash` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CCName` (`serviceUserId` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`serviceUserId`))");
        // room_master_table is not in the drop list or the invalidation tracker; RoomOpenHelper
        // reads the stored string from it on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row even when createAllTables
        // runs again after a destructive drop, because room_master_table itself is never dropped.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52196f0d9368b66a7246fae01aa44b99')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the six entity tables are dropped, and the next createAllTables overwrites the
        // surviving room_master_table row. Drop order does not matter, since none of the tables
        // declares foreign keys.
        _db.execSQL("DROP TABLE IF EXISTS `BlueCloudContact`");
        _db.execSQL("DROP TABLE IF EXISTS `BlueCloudPresence`");
        _db.execSQL("DROP TABLE IF EXISTS `BlueCloudCalendarAppointment`");
        _db.execSQL("DROP TABLE IF EXISTS `enterprise_directory`");
        _db.execSQL("DROP TABLE IF EXISTS `Presence`");
        _db.execSQL("DROP TABLE IF EXISTS `CCName`");
        // mCallbacks may be null when no callback was registered. The callbacks run after all
        // drops, so onDestructiveMigration sees a database without any of the six tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // This only forwards the create event to registered callbacks; the tables already exist
        // from createAllTables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised, because tracker setup and any
        // onOpen callback work against this connection.
        mDatabase = _db;
        // Prepares the tracker's bookkeeping on this connection, so writes to the six tables named
        // in createInvalidationTracker can be reported to observers from the first query on.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes leftover FTS content-sync triggers before migration steps run. None of the six
        // tables here is an FTS table, as the empty shadow-table map in createInvalidationTracker
        // shows.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to restore after migration: with no FTS tables or views, there are no sync
      // triggers to recreate.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table is checked the same way: build the expected TableInfo, read the live one, and
        // compare. The map capacity equals the column count, here 6.
        final HashMap<String, TableInfo.Column> _columnsBlueCloudContact = new HashMap<String, TableInfo.Column>(6);
        // The arguments are name, type affinity, notNull, primary-key position and default value.
        // Position 1 marks the first (here the only) key column, and 0 means the column is outside
        // the key.
        _columnsBlueCloudContact.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("Id", new TableInfo.Column("Id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("CalendarPresence", new TableInfo.Column("CalendarPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("CallPresence", new TableInfo.Column("CallPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("ExtendedPresence", new TableInfo.Column("ExtendedPresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudContact.put("JobPrivatePresence", new TableInfo.Column("JobPrivatePresence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The foreign-key and index sets are empty because the CREATE statement declares neither;
        // an extra index on the live table would therefore make equals fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudContact = new TableInfo("BlueCloudContact", _columnsBlueCloudContact, _foreignKeysBlueCloudContact, _indicesBlueCloudContact);
        // TableInfo.read inspects the live table in _db. For a missing table it yields an info
        // with no columns, which then fails the comparison below.
        final TableInfo _existingBlueCloudContact = TableInfo.read(_db, "BlueCloudContact");
        // Validation returns at the first mismatching table, so later tables are not examined. The
        // message names the table and its entity class and prints both structures, as
        // "BlueCloudContact(...).\n Expected:\n...\n Found:\n...".
        if (! _infoBlueCloudContact.equals(_existingBlueCloudContact)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudContact(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact).\n"
                  + " Expected:\n" + _infoBlueCloudContact + "\n"
                  + " Found:\n" + _existingBlueCloudContact);
        }
        final HashMap<String, TableInfo.Column> _columnsBlueCloudPresence = new HashMap<String, TableInfo.Column>(7);
        _columnsBlueCloudPresence.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("ContactId", new TableInfo.Column("ContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("BusyState", new TableInfo.Column("BusyState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("ExpectedIdleTime", new TableInfo.Column("ExpectedIdleTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("Details", new TableInfo.Column("Details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("Source", new TableInfo.Column("Source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudPresence.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudPresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudPresence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudPresence = new TableInfo("BlueCloudPresence", _columnsBlueCloudPresence, _foreignKeysBlueCloudPresence, _indicesBlueCloudPresence);
        final TableInfo _existingBlueCloudPresence = TableInfo.read(_db, "BlueCloudPresence");
        if (! _infoBlueCloudPresence.equals(_existingBlueCloudPresence)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudPresence(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence).\n"
                  + " Expected:\n" + _infoBlueCloudPresence + "\n"
                  + " Found:\n" + _existingBlueCloudPresence);
        }
        // Eight columns. TAG is nullable and outside the key, while ScaleUserId carries key
        // position 1, matching PRIMARY KEY(`ScaleUserId`) in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsBlueCloudCalendarAppointment = new HashMap<String, TableInfo.Column>(8);
        _columnsBlueCloudCalendarAppointment.put("TAG", new TableInfo.Column("TAG", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("ScaleUserId", new TableInfo.Column("ScaleUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("StartTime", new TableInfo.Column("StartTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("EndTime", new TableInfo.Column("EndTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("Subject", new TableInfo.Column("Subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("BusyState", new TableInfo.Column("BusyState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlueCloudCalendarAppointment.put("timeofday", new TableInfo.Column("timeofday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlueCloudCalendarAppointment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlueCloudCalendarAppointment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlueCloudCalendarAppointment = new TableInfo("BlueCloudCalendarAppointment", _columnsBlueCloudCalendarAppointment, _foreignKeysBlueCloudCalendarAppointment, _indicesBlueCloudCalendarAppointment);
        final TableInfo _existingBlueCloudCalendarAppointment = TableInfo.read(_db, "BlueCloudCalendarAppointment");
        if (! _infoBlueCloudCalendarAppointment.equals(_existingBlueCloudCalendarAppointment)) {
          return new RoomOpenHelper.ValidationResult(false, "BlueCloudCalendarAppointment(com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment).\n"
                  + " Expected:\n" + _infoBlueCloudCalendarAppointment + "\n"
                  + " Found:\n" + _existingBlueCloudCalendarAppointment);
        }
        // Capacity 29 matches the 29 columns of enterprise_directory. Only userId is keyed. Every
        // INTEGER NOT NULL column here carries notNull=true: dnd, bc_active, pa_active,
        // isVirtualUser, nameLooksLikeAPhoneNumber, favorite and phone_contact_id.
        final HashMap<String, TableInfo.Column> _columnsEnterpriseDirectory = new HashMap<String, TableInfo.Column>(29);
        _columnsEnterpriseDirectory.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("serviceProvider", new TableInfo.Column("serviceProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_mobile", new TableInfo.Column("additionalDetails_mobile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_department", new TableInfo.Column("additionalDetails_department", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_emailAddress", new TableInfo.Column("additionalDetails_emailAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("additionalDetails_title", new TableInfo.Column("additionalDetails_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("dnd", new TableInfo.Column("dnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_active", new TableInfo.Column("bc_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_ContactId", new TableInfo.Column("bc_ContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("bc_BusyState", new TableInfo.Column("bc_BusyState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_active", new TableInfo.Column("pa_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_presence", new TableInfo.Column("pa_presence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("pa_expirationTime", new TableInfo.Column("pa_expirationTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("hookStatus", new TableInfo.Column("hookStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("callState", new TableInfo.Column("callState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("sortName", new TableInfo.Column("sortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("alternate_sortName", new TableInfo.Column("alternate_sortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("isVirtualUser", new TableInfo.Column("isVirtualUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("searchdata", new TableInfo.Column("searchdata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("nameLooksLikeAPhoneNumber", new TableInfo.Column("nameLooksLikeAPhoneNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnterpriseDirectory.put("phone_contact_id", new TableInfo.Column("phone_contact_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEnterpriseDirectory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEnterpriseDirectory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEnterpriseDirectory = new TableInfo("enterprise_directory", _columnsEnterpriseDirectory, _foreignKeysEnterpriseDirectory, _indicesEnterpriseDirectory);
        final TableInfo _existingEnterpriseDirectory = TableInfo.read(_db, "enterprise_directory");
        if (! _infoEnterpriseDirectory.equals(_existingEnterpriseDirectory)) {
          // The table name enterprise_directory differs from its entity class DirectoryDetails;
          // the message gives both, so a mismatch can be traced to the class.
          return new RoomOpenHelper.ValidationResult(false, "enterprise_directory(com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails).\n"
                  + " Expected:\n" + _infoEnterpriseDirectory + "\n"
                  + " Found:\n" + _existingEnterpriseDirectory);
        }
        // Nine columns; only userId is keyed, and the TEXT columns accept null.
        final HashMap<String, TableInfo.Column> _columnsPresence = new HashMap<String, TableInfo.Column>(9);
        _columnsPresence.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("presence", new TableInfo.Column("presence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("expirationTime", new TableInfo.Column("expirationTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("enableExpirationTime", new TableInfo.Column("enableExpirationTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("enableTransferToAttendant", new TableInfo.Column("enableTransferToAttendant", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("attendantNumber", new TableInfo.Column("attendantNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresence.put("ringSplash", new TableInfo.Column("ringSplash", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPresence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPresence = new TableInfo("Presence", _columnsPresence, _foreignKeysPresence, _indicesPresence);
        final TableInfo _existingPresence = TableInfo.read(_db, "Presence");
        if (! _infoPresence.equals(_existingPresence)) {
          return new RoomOpenHelper.ValidationResult(false, "Presence(com.dalrivio.callcontrolforbroadworks.BroadWorks.Presence).\n"
                  + " Expected:\n" + _infoPresence + "\n"
                  + " Found:\n" + _existingPresence);
        }
        // Two columns: serviceUserId is keyed and required, and name is nullable.
        final HashMap<String, TableInfo.Column> _columnsCCName = new HashMap<String, TableInfo.Column>(2);
        _columnsCCName.put("serviceUserId", new TableInfo.Column("serviceUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCCName.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCCName = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCCName = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCCName = new TableInfo("CCName", _columnsCCName, _foreignKeysCCName, _indicesCCName);
        final TableInfo _existingCCName = TableInfo.read(_db, "CCName");
        if (! _infoCCName.equals(_existingCCName)) {
          return new RoomOpenHelper.ValidationResult(false, "CCName(com.dalrivio.callcontrolforbroadworks.BroadWorks.CCName).\n"
                  + " Expected:\n" + _infoCCName + "\n"
                  + " Found:\n" + _existingCCName);
        }
        // Reached only when all six tables matched; a valid result carries a null message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "52196f0d9368b66a7246fae01aa44b99", "bf69a9acf3fe914edbf78c479b60e618");
    // The configuration name becomes the database file name, and a null name gives an in-memory
    // database. The callback is the RoomOpenHelper built above, so every open goes through its
    // create, migrate and validate steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration supplies the SQLite implementation. Nothing is opened
    // here; the file is opened on the first readable or writable database request.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps stay empty because the schema has no FTS tables and no views. The six names passed
    // below are the tables observers can watch, and they must match the tables built in
    // createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BlueCloudContact","BlueCloudPresence","BlueCloudCalendarAppointment","enterprise_directory","Presence","CCName");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed in the
    // configuration, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The six deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BlueCloudContact`");
      _db.execSQL("DELETE FROM `BlueCloudPresence`");
      _db.execSQL("DELETE FROM `BlueCloudCalendarAppointment`");
      _db.execSQL("DELETE FROM `enterprise_directory`");
      _db.execSQL("DELETE FROM `Presence`");
      _db.execSQL("DELETE FROM `CCName`");
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded.
      super.endTransaction();
      // A full WAL checkpoint writes logged pages back to the main file before VACUUM. The cursor
      // is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If the caller already held an outer
      // transaction, inTransaction is still true after endTransaction, and the compaction is
      // skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BlueCloudContactDao blueCloudContactDao() {
    // Double-checked lazy creation: the unlocked read returns an existing DAO without
    // synchronising, and only callers that see null enter the block below.
    if (_blueCloudContactDao != null) {
      return _blueCloudContactDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock, so two threads that both saw null build only one
        // BlueCloudContactDao_Impl and both return that same instance.
        if(_blueCloudContactDao == null) {
          _blueCloudContactDao = new BlueCloudContactDao_Impl(this);
        }
        return _blueCloudContactDao;
      }
    }
  }

  @Override
  public BlueCloudCalendarAppointmentDao blueCloudCalendarAppointmentDao() {
    // This getter locks the same monitor as the other five, so creating one DAO briefly blocks
    // first-time calls to the others.
    if (_blueCloudCalendarAppointmentDao != null) {
      return _blueCloudCalendarAppointmentDao;
    } else {
      synchronized(this) {
        if(_blueCloudCalendarAppointmentDao == null) {
          _blueCloudCalendarAppointmentDao = new BlueCloudCalendarAppointmentDao_Impl(this);
        }
        return _blueCloudCalendarAppointmentDao;
      }
    }
  }

  @Override
  public BlueCloudPresenceDao blueCloudPresenceDao() {
    if (_blueCloudPresenceDao != null) {
      return _blueCloudPresenceDao;
    } else {
      synchronized(this) {
        if(_blueCloudPresenceDao == null) {
          _blueCloudPresenceDao = new BlueCloudPresenceDao_Impl(this);
        }
        return _blueCloudPresenceDao;
      }
    }
  }

  /**
   * Returns a DirectoryDetailsDao_Impl; onValidateSchema shows that the DirectoryDetails entity is
   * stored in the enterprise_directory table.
   */
  @Override
  public DirectoryDetailsDao detailsDao() {
    if (_directoryDetailsDao != null) {
      return _directoryDetailsDao;
    } else {
      synchronized(this) {
        if(_directoryDetailsDao == null) {
          _directoryDetailsDao = new DirectoryDetailsDao_Impl(this);
        }
        return _directoryDetailsDao;
      }
    }
  }

  @Override
  public PresenceDao presenceDao() {
    if (_presenceDao != null) {
      return _presenceDao;
    } else {
      synchronized(this) {
        if(_presenceDao == null) {
          _presenceDao = new PresenceDao_Impl(this);
        }
        return _presenceDao;
      }
    }
  }

  @Override
  public CCNamesDao ccNamesDao() {
    if (_cCNamesDao != null) {
      return _cCNamesDao;
    } else {
      synchronized(this) {
        if(_cCNamesDao == null) {
          _cCNamesDao = new CCNamesDao_Impl(this);
        }
        return _cCNamesDao;
      }
    }
  }
}
