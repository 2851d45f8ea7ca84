/*
 * Tests RealmManager's write, read, update, clear and delete paths against Realm under
 * Robolectric. Every test starts from an emptied cache. Helpers build users and episodes with set
 * ids, and save writes one directory's episode list through setObject. The tests show that a write
 * to a directory replaces that directory's rows and leaves the others alone, and that a failing
 * write keeps the old rows. They also check cache setup at start and schema migrations from older
 * versions.
 */
package com.torvirel.cache.CacheV2

import com.cyronix.app.CustomClasses.Helper
import com.torvirel.base.GlobalValues.TempMemory
import com.torvirel.cache.CacheV2.Tables.Episode
import com.torvirel.cache.CacheV2.Tables.InterestCache
import com.torvirel.cache.CacheV2.Tables.UserAddress
import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.DynamicRealm
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cache as the app drives it through RealmManager, on the Realm stand-in. */
@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Empties the cache before each test, so rows from an earlier test cannot reach the
     * assertions.
     */
    @Before
    fun before() = RealmManager.Delete.Session.emptyCache()

    /**
     * The token follows the id, so user 7 gets "token7", which the first test reads back.
     */
    private fun user(id: Int, first: String) = UserInfoDB().apply { userID = id; firstName = first; accessToken = "token$id" }

    /**
     * The directory is stored as the enum ordinal, and the episode's name is built from its id,
     * e.g. "Episode 4".
     */
    private fun episode(id: Int, dir: DirectoryType) = Episode().apply { episodeID = id; episodeName = "Episode $id"; directoryType = dir.ordinal }

    /**
     * Wraps the ids as episodes under one directory, so save(DirectoryType.favorite, 1, 2) stores
     * episodes 1 and 2 as favourites.
     */
    private fun save(dir: DirectoryType, vararg ids: Int) = RealmManager.Public.setObject(Pair(ArrayList(ids.map { episode(it, dir) }), dir))

    /**
     * A getter, so each use runs a new query and sees the writes made since.
     */
    private val users get() = Realm.getDefaultInstance().where(UserInfoDB::class.java).findAll()

    @Test
    fun aSignedInUserIsStoredReadBackAndReplacedByTheNextLogin() {
        RealmManager.Public.setObject(Pair(user(7, "Ann"), DirectoryType.userCredentials))
        assertEquals("token7", RealmManager.Get.UserPreferences.userCredentials.accessToken)
        RealmManager.Set.UserPreferences.updateNameInCache("Anna", "Lee")
        RealmManager.Set.UserPreferences.updatePremiumStatus(false, "2030-01-01", "", false)
        assertEquals("Anna", RealmManager.Get.UserPreferences.userCredentials.firstName)
        // The premium update must have stored its expiry date on the same credentials row.
        assertEquals("2030-01-01", RealmManager.Get.UserPreferences.userCredentials.expiryDate)

        // The same account signing in again, then another account: one row, the latest.
        RealmManager.Public.setObject(Pair(user(7, "Ann"), DirectoryType.userCredentials))
        // Signing in again as user 7 leaves one row and overwrites the earlier "Anna" edit with
        // "Ann".
        assertEquals(listOf("Ann"), users.map { it.firstName })
        RealmManager.Public.setObject(Pair(user(9, "Bob"), DirectoryType.userCredentials))
        // Another account replaces the row instead of adding a second one.
        assertEquals(listOf(9), users.map { it.userID })
    }

    @Test
    fun episodesAreKeptPerDirectoryAndReadBackAsDetachedCopies() {
        save(DirectoryType.favorite, 1, 2)
        // Episode 2 is stored in both directories, and each list keeps its own copy.
        save(DirectoryType.downloads, 2, 3)
        assertEquals(listOf(1, 2), RealmManager.Get.Episodes.getFavoritedEpisodes().map { it.episodeID })
        assertEquals(listOf(2, 3), RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID })
        assertTrue(RealmManager.SpecialOperations.getIfDownloaded(3))
        // Episode 3 is only in downloads, so it counts as downloaded but not favourited.
        assertFalse(RealmManager.SpecialOperations.getIfFavorited(3))

        // A new favourites list replaces the old one and leaves the downloads alone.
        save(DirectoryType.favorite, 4)
        assertEquals(listOf(4), RealmManager.Get.Episodes.getFavoritedEpisodes().map { it.episodeID })
        assertEquals(listOf(2, 3), RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID })
        RealmManager.Get.Episodes.getFavoritedEpisodes()[0].episodeName = "changed"
        // Changing a returned episode does not change the stored one, so reads give detached
        // copies.
        assertEquals("Episode 4", RealmManager.Get.Episodes.getFavoritedEpisodes()[0].episodeName)
    }

    @Test
    fun aFailingTransactionLeavesTheOldRowsInPlace() {
        val old = InterestCache().apply { interestID = 1; interestName = "News" }
        RealmManager.Public.setObject(Pair(arrayListOf(old), DirectoryType.interests))
        // Two interests with one primary key: the insert throws, the delete before it is undone.
        val clash = arrayListOf(InterestCache().apply { interestID = 2 }, InterestCache().apply { interestID = 2 })
        // The test calls setObject with no try, so the exception from the clash must not reach the
        // caller.
        RealmManager.Public.setObject(Pair(clash, DirectoryType.interests))
        // The old "News" row survives because the rollback also undoes the delete.
        assertEquals(listOf("News"), RealmManager.Get.UserPreferences.interests.map { it.interestName })
    }

    @Test
    fun clearAndDeleteRemoveExactlyWhatTheyName() {
        save(DirectoryType.favorite, 1, 2)
        save(DirectoryType.downloads, 1, 2)
        save(DirectoryType.history, 1)
        // The episode passed in claims the downloads directory, yet favourite 1 goes and download
        // 1 stays, so the method picks the directory itself.
        RealmManager.Delete.Episodes.deleteFavoritedEpisode(episode(1, DirectoryType.downloads))
        var downloadsAnswer: Boolean? = null
        RealmManager.Delete.Episodes.deleteDownloadedEpisode(episode(2, DirectoryType.favorite)) { downloadsAnswer = it }
        // The callback has run before the call returns and answers false here.
        assertEquals(false, downloadsAnswer)
        assertEquals(listOf(2), RealmManager.Get.Episodes.getFavoritedEpisodes().map { it.episodeID })
        // After both deletes, favourites hold [2] and downloads hold [1].
        assertEquals(listOf(1), RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID })

        // Update keeps one row per episode and directory.
        RealmManager.Update.updateItemByType(ObjectType.episode.ordinal, DirectoryType.favorite.ordinal, episode(2, DirectoryType.favorite).apply { episodeName = "new" })
        // The update replaced favourite 2 in place, so one row remains, now named "new".
        assertEquals(listOf("new"), RealmManager.Get.Episodes.getFavoritedEpisodes().map { it.episodeName })

        RealmManager.Clear.clearItemType(ObjectType.episode.ordinal, DirectoryType.favorite.ordinal)
        // Clearing needs both the object type and the directory to match: clearing podcasts in
        // downloads leaves the downloaded episode in place.
        RealmManager.Clear.clearItemType(ObjectType.podcast.ordinal, DirectoryType.downloads.ordinal)
        assertTrue(RealmManager.Get.Episodes.getFavoritedEpisodes().isEmpty())
        assertEquals(listOf(1), RealmManager.Get.Episodes.getDownloadsEpisodes().map { it.episodeID })
        // History was never cleared and still holds episode 1.
        assertEquals(listOf(1), RealmManager.Get.Episodes.historyEpisodes.map { it.episodeID })

        RealmManager.Public.setObject(Pair(arrayListOf(UserAddress().apply { addressID = 1 }, UserAddress().apply { addressID = 2 }), DirectoryType.userAddress))
        RealmManager.Delete.Session.removePresetFromDB(1)
        // Removing an address id that is not stored, such as 99, changes nothing and does not
        // throw.
        RealmManager.Delete.Session.removePresetFromDB(99)
        // Only address 1 was removed, so [2] remains.
        assertEquals(listOf(2), RealmManager.Get.UserPreferences.getUserSavedLocation().map { it.addressID })

        RealmManager.Delete.Session.emptyCache()
        assertTrue(RealmManager.Get.Episodes.getAllEpisodes().isEmpty())
        // emptyCache removes the episodes of every directory and the saved addresses.
        assertTrue(RealmManager.Get.UserPreferences.getUserSavedLocation().isEmpty())
    }

    @Test
    fun cacheSettingsKeepTheStoreAndMigrationsRunFromOldVersions() {
        RealmManager.Public.setObject(Pair(user(3, "Dee"), DirectoryType.userCredentials))
        // PreLoadActivity sets the cache up again at every start: the stored rows stay, nobody is signed out.
        Helper.setCacheSettings(app, TempMemory.realmSchemaVersion)
        assertEquals("Dee", RealmManager.Get.UserPreferences.userCredentials.firstName)
        // No activity is started, so the setup does not send the user to another screen.
        assertNull(shadowOf(app).nextStartedActivity)

        // A store at 0 passes every step of the chain, then the branches 11 to 14; one at 13 runs 13 and 14.
        val fromZero = DynamicRealm()
        // A migration from 0 ends with AppSettings and RealmString in the schema and without
        // CategoryCache.
        RealmMigrations().migrate(fromZero, 0, TempMemory.realmSchemaVersion)
        assertNotNull(fromZero.schema.get("AppSettings"))
        assertNotNull(fromZero.schema.get("RealmString"))
        assertNull(fromZero.schema.get("CategoryCache"))
        val fromThirteen = DynamicRealm()
        RealmMigrations().migrate(fromThirteen, 13, TempMemory.realmSchemaVersion)
        assertNotNull(fromThirteen.schema.get("RealmString"))
        // Starting at 13 creates RealmString but not AppSettings, so AppSettings comes from a step
        // below 13.
        assertNull(fromThirteen.schema.get("AppSettings"))
        // A store already at 14 must migrate without throwing; nothing else is checked.
        RealmMigrations().migrate(DynamicRealm(), 14, TempMemory.realmSchemaVersion)
    }
}
