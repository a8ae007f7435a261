/*
 * Robolectric tests of two Retrofit callbacks used in sign-in. Real requests go through
 * RetrofitClient to an in-process server replacement, and the list outcomes records what each
 * listener receives. Each case waits on the main looper until exactly one new outcome arrives.
 * Cases therefore run strictly in order, and each outcome's index matches its case. A second
 * server, started and closed at once, gives a URL with nothing listening, which is the no-response
 * case.
 */
package com.ixravio.healthelife_android.retrofitApiCallbacks

import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.interfaces.TokenServiceListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.model.TokenServiceResponseModel
import com.ixravio.healthelife_android.restful.MobileServerApi
import com.ixravio.healthelife_android.util.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ServerReplacement
import server.SignInEndpoints

@RunWith(RobolectricTestRunner::class)
class SignInCallbacksTest {
    private lateinit var server: ServerReplacement
    private lateinit var unreachable: String
    private val outcomes = mutableListOf<Any?>()

    @Before
    fun startServers() {
        server = ServerReplacement.start()
        // use closes this server right after its URL is taken, so calls to that address fail
        // without any HTTP response.
        ServerReplacement.start().use { unreachable = it.url("/") }
    }

    @After
    fun stopServer() = server.close()

    /**
     * Builds a new API for each base URL, so one test can aim calls at different servers.
     */
    private fun api(baseUrl: String) = RetrofitClient.getRetrofitInstance(baseUrl, HashMap()).create(MobileServerApi::class.java)

    @Test
    fun sitesCallbackGivesTheAppsSitesOrTellsAnErrorResponseFromNoResponse() {
        // Sites for two app ids; only the site of the id requested below, North Clinic, is
        // expected back.
        server.area(SignInEndpoints::class.java).addSite("com.ixravio.iris.play", """{"name":"North Clinic"}""")
        server.area(SignInEndpoints::class.java).addSite("another.app", """{"name":"Elsewhere"}""")
        val listener = object : RequestSitesApiListener {
            override fun onRequestSitesSuccess(sites: List<SiteModel>) { outcomes.add(sites.map { it.name }) }
            override fun onRequestSitesFailure(hasResponse: Boolean) { outcomes += hasResponse }
        }
        // Cases in order: the served root gives the site list; /nothing-here/ gets an HTTP error,
        // so the failure reports a response (true); the closed server reports none (false).
        for (baseUrl in listOf(server.url("/"), server.url("/nothing-here/"), unreachable)) {
            // The outcome count that marks this case done, e.g. 1 for the first case.
            val expected = outcomes.size + 1
            api(baseUrl).getSites("com.ixravio.iris.play").enqueue(RequestSitesApiCallBack(listener))
            awaitMain { outcomes.size == expected }
        }
        assertEquals(listOf(listOf("North Clinic"), true, false), outcomes)
    }

    @Test
    fun tokenCallbackGivesANewAccessTokenOnlyForAnIssuedRefreshToken() {
        val issued = server.area(SignInEndpoints::class.java).issueRefreshToken()
        val listener = object : TokenServiceListener {
            override fun onTokenServiceCallSuccess(tokenServiceResponseModel: TokenServiceResponseModel) { outcomes += tokenServiceResponseModel }
            override fun onTokenServiceCallFailure(hasResponse: Boolean) { outcomes += hasResponse }
        }
        // An issued token succeeds; a token the server never issued gets an error response (true);
        // the closed server gives no response (false).
        for ((baseUrl, refreshToken) in listOf(server.url("/auth/") to issued, server.url("/auth/") to "forged", unreachable to issued)) {
            val expected = outcomes.size + 1
            api(baseUrl).getAccessToken(refreshToken, "", "refresh_token").enqueue(TokenServiceApiCallBack(listener))
            awaitMain { outcomes.size == expected }
        }
        assertTrue((outcomes[0] as TokenServiceResponseModel).accessToken!!.isNotEmpty())
        assertEquals(listOf(true, false), outcomes.drop(1))
    }
}
