package my.com.evberia.cls

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import my.com.evberia.jackson.DistanceMatrixResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ClsCommonUtilitiesTest {

    @After
    fun clearSetting() {
        System.clearProperty("evberia.server")
    }

    @Test
    fun addressesFollowTheServerSettingOnEachRead() {
        assertEquals("http://127.0.0.1:8765/Service.asmx", ClsCommonUtilities.SOAP_ADDRESS)
        System.setProperty("evberia.server", "http://localhost/app/")
        assertEquals("http://localhost/app/api/", ClsCommonUtilities.MAIN_API_ADDRESS)
        assertEquals("http://localhost/app/maps/api", ClsCommonUtilities.GOOGLE_API_BASE)
        assertEquals("localhost", ClsCommonUtilities.SERVER_HOST)
        assertEquals(80, ClsCommonUtilities.SERVER_PORT)
    }

    @Test
    fun distanceMatrixReadsANumericDistanceAsText() {
        val json = """{"rows":[{"elements":[{"distance":{"text":"1.2 km","value":1234},
            "duration":{"text":"5 mins","value":300},"status":"OK"}]}],"status":"OK"}"""
        val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val element = mapper.readValue(json, DistanceMatrixResult::class.java).rows[0].elements[0]
        assertEquals("1234", element.distance.value)
        assertEquals("5 mins", element.duration.text)
    }
}
