/*
 * Each level owns a mutable list of the next level, which the parser of the file fills. Because
 * the classes are inner classes, every part needs an enclosing Address instance.
 */
package com.obnovan.mouse.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of assets/address.xml: country/region → state → city. The parts are inner classes,
 * made as {@code new Address().new City(name, code)}. A state may have no name (cities straight
 * under a country) and a country may have no states.
 */
public class Address {

    public class CountryRegion {
        private String name;
        private String code;
        /**
         * Starts empty and is never null. getState returns this live list, so callers add states
         * through it.
         */
        private List<State> state = new ArrayList<State>();

        public CountryRegion(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public List<State> getState() {
            return state;
        }
    }

    public class State {
        private String name;
        private String code;
        /**
         * Like state, this is an empty live list that callers fill through getCity.
         */
        private List<City> city = new ArrayList<City>();

        public State(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public List<City> getCity() {
            return city;
        }
    }

    /**
     * A City is the leaf level and holds no list.
     */
    public class City {
        private String name;
        private String code;

        public City(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }
    }
}
