/*
 * Room database holding catalogs, accounts, publications and their contributors, collections and
 * subjects, with two link tables. Each DAO getter gives access to one area. getInstance builds one
 * database per process and returns it afterwards.
 */
package com.lanredor.android.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.data.database.bean.MCollection
import com.lanredor.android.data.database.bean.MContributor
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.MPublicationCollection
import com.lanredor.android.data.database.bean.MPublicationSubject
import com.lanredor.android.data.database.bean.MSubject
import com.lanredor.android.data.database.dao.AuthenticationDao
import com.lanredor.android.data.database.dao.CatalogDao
import com.lanredor.android.data.database.dao.ContributorDao
import com.lanredor.android.data.database.dao.PublicationCollectionDao
import com.lanredor.android.data.database.dao.PublicationDao
import com.lanredor.android.data.database.dao.PublicationSubjectDao

/**
 * Changing any entity needs a higher version and a migration, because Room refuses to open a
 * schema that differs under the same version.
 */
@Database(
    entities = [
        Catalog::class, Authentication::class, MPublication::class, MContributor::class,
        MCollection::class, MSubject::class, MPublicationCollection::class, MPublicationSubject::class,
    ],
    version = 1,
    exportSchema = false
)
/**
 * Dates are stored as milliseconds. Each Permissions converter maps unknown text to its own
 * default value.
 */
@TypeConverters(Converters::class, Catalog.Permissions.Converter::class, Authentication.Permissions.Converter::class)
abstract class CantookDatabase : RoomDatabase() {

    abstract fun catalogDao(): CatalogDao

    abstract fun authenticationDao(): AuthenticationDao

    abstract fun publicationDao(): PublicationDao

    abstract fun contributorDao(): ContributorDao

    abstract fun publicationCollectionDao(): PublicationCollectionDao

    abstract fun publicationSubjectDao(): PublicationSubjectDao

    companion object {
        /**
         * Volatile, so a thread that reads the field outside the lock sees the finished instance.
         */
        @Volatile
        private var instance: CantookDatabase? = null

        fun getInstance(context: Context): CantookDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from both building.
                // The application context keeps a passed-in activity from being held.
                instance ?: Room.databaseBuilder(context.applicationContext, CantookDatabase::class.java, "cantook.db")
                    .build()
                    .also { instance = it }
            }
    }
}
