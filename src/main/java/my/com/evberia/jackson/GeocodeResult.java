package my.com.evberia.jackson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the geocoding page: {"state":..,"address":..,"city":..,"name":..} for the driver's
 * position. Other fields are ignored; a missing field stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeocodeResult {

    @JsonProperty("state")
    public String state;

    @JsonProperty("address")
    public String address;

    @JsonProperty("city")
    public String city;

    @JsonProperty("name")
    public String name;
}
