package com.pelrorio.adman;

/**
 * One ad request: which site asks, which ad server answers, and who listens.
 */
public class AdmanRequest {
    /**
     * null is allowed; update() then treats the field as unset, and a url built from it shows
     * "null".
     */
    public Integer siteId;
    /**
     * Base url of the ad server, e.g. "https://ads.example.com".
     */
    public String server;
    public Gender gender;

    /**
     * Fields never set stay null in the built request.
     */
    public static class Builder {
        private Integer siteId;
        private String server;
        private Gender gender;

        public Builder setSiteId(Integer siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Copies the values held now; setters called later do not change this request.
         */
        public AdmanRequest build() {
            AdmanRequest request = new AdmanRequest();
            request.siteId = siteId;
            request.server = server;
            request.gender = gender;
            return request;
        }
    }

    /**
     * Changes the requests in place: with allField every field takes the builder's value, nulls
     * included; otherwise only the builder's non-null fields are copied.
     */
    public static void update(AdmanRequest[] requests, Builder builder, boolean allField) {
        for (AdmanRequest request : requests) {
            // With allField false and only setGender called, only gender changes in each request.
            if (allField || builder.siteId != null) request.siteId = builder.siteId;
            if (allField || builder.server != null) request.server = builder.server;
            if (allField || builder.gender != null) request.gender = builder.gender;
        }
    }
}
