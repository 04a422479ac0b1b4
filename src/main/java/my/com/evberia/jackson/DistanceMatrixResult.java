package my.com.evberia.jackson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The parts of a distance matrix JSON reply that getETA reads:
 * {"rows":[{"elements":[{"duration":{"text":"5 mins"},"distance":{"value":1234}}]}]}.
 * Other fields are ignored. distance.value is metres; a number or a numeric string both read as
 * text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DistanceMatrixResult {

    @JsonProperty("rows")
    public List<Row> rows;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Row {
        @JsonProperty("elements")
        public List<Element> elements;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Element {
        @JsonProperty("duration")
        public Duration duration;

        @JsonProperty("distance")
        public Distance distance;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Duration {
        @JsonProperty("text")
        public String text;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Distance {
        @JsonProperty("value")
        public String value;
    }
}
