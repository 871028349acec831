/*
 * Drives the node list through the app's screens and through its view model. The first test signs
 * up, waits for the pings, stars the last country and picks a Tokyo line. It then reopens the list
 * from Home's node card and checks the country order and the single star. Its last step chooses
 * automatic selection and checks that Home drops the picked node. The second test feeds eight
 * selections straight into NodeListViewModel and reads its recent list.
 */
package com.brivofen.nodes

import androidx.lifecycle.ViewModelProvider
import com.brivofen.AppDriver
import com.brivofen.data.model.ServerIp
import com.brivofen.ui.nodes.NodeListViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // every country on screen
class NodeListTest {
    private val app = AppDriver()
    private val countries = listOf("日本", "美国", "德国")

    @After fun tearDown() = app.close()

    private fun shownCountries() = app.texts().filter { it in countries }

    @Test fun nodeListSelectsLinesAutoAndKeepsFavourites() {
        app.signUp().launch()
        app.tap("自动选择最佳线路")
        // Waits up to 40 seconds until exactly three texts read like a latency such as 12ms, one
        // per country, and compares the order only after that.
        app.waitUntil("three pings", 40_000) { app.texts().count { Regex("""\d+ms""").matches(it) } == 3 }
        assertEquals(countries, shownCountries())
        app.click("收藏")                  // the last country's star: 德国
        app.click("日本")
        app.tap("Tokyo（Japan）")
        app.tap("Japan - 127.0.0.11")     // Home's node card, which reopens the list

        app.waitUntil("the list again") { shownCountries().size == 3 }
        // Recent 日本 first, then the favourite 德国, then the rest.
        assertEquals(listOf("日本", "德国", "美国"), shownCountries())
        assertEquals(1, app.texts().count { it == "取消收藏" })
        app.click("自动选择")
        app.waitUntil("Home with the automatic node") {
            !app.has("// NODES") && app.has("自动选择最佳线路") && !app.has("Japan - ")
        }
    }

    @Test fun recentCountriesAreDedupedNewestFirstAndAtMostSix() {
        app.launch()
        val model = ViewModelProvider(app.activity)[NodeListViewModel::class.java]
        // C is chosen twice, so there are eight picks of seven distinct codes. The second C moves
        // to the front instead of being added again, which leaves C, G, F, E, D, B, A. The oldest,
        // A, is then dropped so that only six remain.
        listOf("A", "B", "C", "D", "E", "F", "G", "C").forEach { cc ->
            model.select(ServerIp("$cc-1", "127.0.0.1", "n", cc, cc, "city", "shared"))
        }
        assertEquals(listOf("C", "G", "F", "E", "D", "B"), model.recent.value)
    }
}
