/*
 * Holds one vehicle history check result as a flat set of string values, each read from a
 * JSONObject under a key constant from HistoryCheckFields. Every value starts as the placeholder "
 * - ". The JSON constructor overwrites only the values whose key is present, so a caller can show
 * any field without a null or missing-key check. Counts, prices and dates all stay as the text
 * read from the JSON, and nothing is parsed or range-checked. After construction, each value can
 * be read or replaced through its own getter and setter, and setters on one field never touch
 * another.
 */
package com.jalrerio.autologPro.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain mutable holder that defines no equals, hashCode or toString, so two instances built from
 * the same JSON compare by identity.
 */
public class HistoryCheckData {

    /**
     * Holds only what setData stores; the string fields below keep the String values read at
     * construction, so later puts into any JSONObject do not change them.
     */
    private JSONObject data;
    /**
     * Must stay declared above the other fields, because an instance initializer that names a
     * field declared later by its simple name does not compile; every field below starts from this
     * exact string.
     */
    private String defaultValue = " - ";

    /**
     * Starts as " - " and changes only when the JSON constructor finds its key or setVehicleReg is
     * called; the same holds for each field in this block.
     */
    private String vehicleReg = defaultValue;
    private String badge_img_file = defaultValue;
    private String make = defaultValue;
    private String model = defaultValue;
    private String ct_marker = defaultValue;
    private String manuf_date = defaultValue;
    private String reg_date = defaultValue;
    private String v5c_date = defaultValue;
    private String vin_ending = defaultValue;
    private String colour = defaultValue;
    private String last_colour_date = defaultValue;
    private String prev_colours = defaultValue;

    /**
     * Read from the PLATE_TRANSFER key near the end of the JSON constructor, not with the other
     * registration details above.
     */
    private String plate_transfer = defaultValue;
    private String country_of_origin = defaultValue;
    private String source = defaultValue;
    private String imported = defaultValue;
    private String imported_date = defaultValue;
    /**
     * No key is read for this field in the JSON constructor, so only setExported changes it from "
     * - ".
     */
    private String exported = defaultValue;

    private String vehicle_scrapped_dest = defaultValue;
    private String vehicle_scrapped_dest_date = defaultValue;
    private String unscrapped = defaultValue;
    private String body = defaultValue;
    /**
     * Has no key of its own: the JSON constructor fills it from the BODY_DESC key, so it holds the
     * same text as body_desc unless one of the two setters changes it later.
     */
    private String body_class = defaultValue;

    private String seating_capacity = defaultValue;
    private String wheelplan = defaultValue;
    private String co2 = defaultValue;
    private String cc = defaultValue;
    private String engine_number = defaultValue;
    private String fuel = defaultValue;
    private String max_power = defaultValue;
    private String mileage = defaultValue;
    /**
     * mileage and this date are read after the price keys in the JSON constructor; since each key
     * sets a different field, the order of reads has no effect on the result.
     */
    private String mileage_recorded_date= defaultValue;
    private String start_date = defaultValue;
    private String prev_acquire = defaultValue;
    private String prev_dispose = defaultValue;
    private String prev_keepers = defaultValue;
    private String band = defaultValue;
    private String rate_6_month = defaultValue;
    private String rate_12_month = defaultValue;

    private String engine_size = defaultValue;
    private String bhp_count = defaultValue;
    private String model_variant_name = defaultValue;
    private String door_count = defaultValue;
    private String body_desc = defaultValue;
    private String cab_type = defaultValue;
    private String gearbox_type = defaultValue;
    private String number_of_axles = defaultValue;
    private String gears_count = defaultValue;
    private String seat_count = defaultValue;
    private String urban_cold_mpg = defaultValue;
    private String extra_urban_mpg = defaultValue;
    private String combined_mpg = defaultValue;
    private String max_speed_mph = defaultValue;
    private String acceleration_mph = defaultValue;

    /**
     * Prices are kept as the text found in the JSON; no parsing of amounts happens here, so a
     * malformed price does not fail at construction.
     */
    private String retailPriceValue = defaultValue;
    private String privateSaleValue = defaultValue;
    private String tradeInPriceValue = defaultValue;
    private String auctionPriceValue = defaultValue;
    private String insuranceValue = defaultValue;
    /**
     * No key is read for this field in the JSON constructor, so only setUndergoing_a_vic changes
     * it from " - ".
     */
    private String undergoing_a_vic = defaultValue;

    private String financeCheck = defaultValue;
    private String scrapCheckValue = defaultValue;

    /**
     * Filled from the HELP key when present; otherwise it keeps the placeholder like every other
     * field.
     */
    private String help = defaultValue;

    /**
     * Checks each key with has() before calling getString(), so an absent key leaves the field at
     * " - " instead of throwing. A JSONException from getString propagates out, and no object is
     * returned. Example: an object holding only the COLOUR key with "Blue" yields getColour() ==
     * "Blue", while getMake() and all other getters return " - ". The data argument must not be
     * null, because has() is called on it at once.
     */
    public HistoryCheckData(JSONObject data) throws JSONException {


        // Each pair below is one has-then-get step; keep that guard on any new key, or a missing
        // key will throw instead of falling back.
        if(data.has(HistoryCheckFields.VEHICLE_REG))
            this.vehicleReg = data.getString(HistoryCheckFields.VEHICLE_REG);
        if(data.has(HistoryCheckFields.BADGE_IMG_FILE))
            this.badge_img_file = data.getString(HistoryCheckFields.BADGE_IMG_FILE);
        if(data.has(HistoryCheckFields.MAKE))
            this.make = data.getString(HistoryCheckFields.MAKE);
        if(data.has(HistoryCheckFields.MODEL))
            this.model = data.getString(HistoryCheckFields.MODEL);
        if(data.has(HistoryCheckFields.CT_MARKER))
            this.ct_marker = data.getString(HistoryCheckFields.CT_MARKER);
        if(data.has(HistoryCheckFields.MANUF_DATE))
            this.manuf_date = data.getString(HistoryCheckFields.MANUF_DATE);
        if(data.has(HistoryCheckFields.REG_DATE))
            this.reg_date = data.getString(HistoryCheckFields.REG_DATE);
        if(data.has(HistoryCheckFields.V5C_DATE))
            this.v5c_date = data.getString(HistoryCheckFields.V5C_DATE);
        if(data.has(HistoryCheckFields.VIN_ENDING))
            this.vin_ending = data.getString(HistoryCheckFields.VIN_ENDING);
        if (data.has(HistoryCheckFields.COLOUR))
            this.colour = data.getString(HistoryCheckFields.COLOUR);
        if (data.has(HistoryCheckFields.LAST_COLOUR_DATE))
            this.last_colour_date = data.getString(HistoryCheckFields.LAST_COLOUR_DATE);
        if(data.has(HistoryCheckFields.PREV_COLOURS))
            this.prev_colours = data.getString(HistoryCheckFields.PREV_COLOURS);

        if(data.has(HistoryCheckFields.COUNTRY_OF_ORIGIN))
            this.country_of_origin = data.getString(HistoryCheckFields.COUNTRY_OF_ORIGIN);
        if(data.has(HistoryCheckFields.SOURCE))
            this.source = data.getString(HistoryCheckFields.SOURCE);
        if(data.has(HistoryCheckFields.IMPORTED))
            this.imported = data.getString(HistoryCheckFields.IMPORTED);
        if(data.has(HistoryCheckFields.IMPORTED_DATE))
            this.imported_date = data.getString(HistoryCheckFields.IMPORTED_DATE);

        if(data.has(HistoryCheckFields.VEHICLE_SCRAPPED_DEST))
            this.vehicle_scrapped_dest = data.getString(HistoryCheckFields.VEHICLE_SCRAPPED_DEST);
        if(data.has(HistoryCheckFields.VEHICLE_SCRAPPED_DEST_DATE))
            this.vehicle_scrapped_dest_date = data.getString(HistoryCheckFields.VEHICLE_SCRAPPED_DEST_DATE);
        if(data.has(HistoryCheckFields.UNSCRAPPED))
            this.unscrapped = data.getString(HistoryCheckFields.UNSCRAPPED);
        if(data.has(HistoryCheckFields.BODY))
            this.body = data.getString(HistoryCheckFields.BODY);
        // One BODY_DESC key sets both body_class and body_desc, so JSON with BODY_DESC "Saloon"
        // gives "Saloon" from getBody_class() and getBody_desc().
        if(data.has(HistoryCheckFields.BODY_DESC)) {
            this.body_class = data.getString(HistoryCheckFields.BODY_DESC);
            this.body_desc = data.getString(HistoryCheckFields.BODY_DESC);
        }
        if(data.has(HistoryCheckFields.SEATING_CAPACITY))
            this.seating_capacity = data.getString(HistoryCheckFields.SEATING_CAPACITY);
        if(data.has(HistoryCheckFields.WHEELPLAN))
            this.wheelplan = data.getString(HistoryCheckFields.WHEELPLAN);
        if(data.has(HistoryCheckFields.CO2))
            this.co2 = data.getString(HistoryCheckFields.CO2);
        if(data.has(HistoryCheckFields.CC))
            this.cc = data.getString(HistoryCheckFields.CC);
        if(data.has(HistoryCheckFields.ENGINE_NUMBER))
            this.engine_number = data.getString(HistoryCheckFields.ENGINE_NUMBER);
        if(data.has(HistoryCheckFields.FUEL))
            this.fuel = data.getString(HistoryCheckFields.FUEL);
        if(data.has(HistoryCheckFields.MAX_POWER))
            this.max_power = data.getString(HistoryCheckFields.MAX_POWER);
        if(data.has(HistoryCheckFields.START_DATE))
            this.start_date = data.getString(HistoryCheckFields.START_DATE);
        if(data.has(HistoryCheckFields.PREV_ACQUIRE))
            this.prev_acquire = data.getString(HistoryCheckFields.PREV_ACQUIRE);
        if(data.has(HistoryCheckFields.PREV_DISPOSE))
            this.prev_dispose = data.getString(HistoryCheckFields.PREV_DISPOSE);
        if(data.has(HistoryCheckFields.PREV_KEEPERS))
            this.prev_keepers = data.getString(HistoryCheckFields.PREV_KEEPERS);
        if(data.has(HistoryCheckFields.BAND))
            this.band = data.getString(HistoryCheckFields.BAND);
        if(data.has(HistoryCheckFields.RATE_6_MONTH))
            this.rate_6_month = data.getString(HistoryCheckFields.RATE_6_MONTH);
        if(data.has(HistoryCheckFields.RATE_12_MONTH))
            this.rate_12_month = data.getString(HistoryCheckFields.RATE_12_MONTH);


        if(data.has(HistoryCheckFields.ENGINE_SIZE))
            this.engine_size = data.getString(HistoryCheckFields.ENGINE_SIZE);
        if(data.has(HistoryCheckFields.BHP_COUNT))
            this.bhp_count = data.getString(HistoryCheckFields.BHP_COUNT);
        if(data.has(HistoryCheckFields.MODEL_VARIANT_NAME))
            this.model_variant_name = data.getString(HistoryCheckFields.MODEL_VARIANT_NAME);
        if(data.has(HistoryCheckFields.DOOR_COUNT))
            this.door_count = data.getString(HistoryCheckFields.DOOR_COUNT);
        if(data.has(HistoryCheckFields.BODY_DESC))
            this.body_desc = data.getString(HistoryCheckFields.BODY_DESC);
        if(data.has(HistoryCheckFields.CAB_TYPE))
            this.cab_type = data.getString(HistoryCheckFields.CAB_TYPE);
        if(data.has(HistoryCheckFields.GEARBOX_TYPE))
            this.gearbox_type = data.getString(HistoryCheckFields.GEARBOX_TYPE);
        if(data.has(HistoryCheckFields.NUMBER_OF_AXLES))
            this.number_of_axles = data.getString(HistoryCheckFields.NUMBER_OF_AXLES);
        if(data.has(HistoryCheckFields.GEARS_COUNT))
            this.gears_count = data.getString(HistoryCheckFields.GEARS_COUNT);
        if(data.has(HistoryCheckFields.SEAT_COUNT))
            this.seat_count = data.getString(HistoryCheckFields.SEAT_COUNT);
        if(data.has(HistoryCheckFields.URBAN_COLD_MPG))
            this.urban_cold_mpg = data.getString(HistoryCheckFields.URBAN_COLD_MPG);
        if(data.has(HistoryCheckFields.EXTRA_URBAN_MPG))
            this.extra_urban_mpg = data.getString(HistoryCheckFields.EXTRA_URBAN_MPG);
        if(data.has(HistoryCheckFields.COMBINED_MPG))
            this.combined_mpg = data.getString(HistoryCheckFields.COMBINED_MPG);
        if(data.has(HistoryCheckFields.MAX_SPEED_MPH))
            this.max_speed_mph = data.getString(HistoryCheckFields.MAX_SPEED_MPH);
        if(data.has(HistoryCheckFields.ACCELERATION_MPH))
            this.acceleration_mph = data.getString(HistoryCheckFields.ACCELERATION_MPH);


        // From here the JSON key names differ from the field names: RETAIL_PRICE goes to
        // retailPriceValue, PRIVATE_PRICE to privateSaleValue, FINANCE to financeCheck and
        // SCRAPPED to scrapCheckValue.
        if (data.has(HistoryCheckFields.RETAIL_PRICE))
            this.retailPriceValue = data.getString(HistoryCheckFields.RETAIL_PRICE);
        if(data.has(HistoryCheckFields.PRIVATE_PRICE))
            this.privateSaleValue = data.getString(HistoryCheckFields.PRIVATE_PRICE);
        if(data.has(HistoryCheckFields.TRADE_IN_PRICE))
            this.tradeInPriceValue = data.getString(HistoryCheckFields.TRADE_IN_PRICE);
        if(data.has(HistoryCheckFields.AUCTION_PRICE))
            this.auctionPriceValue = data.getString(HistoryCheckFields.AUCTION_PRICE);
        if(data.has(HistoryCheckFields.INSURANCE))
            this.insuranceValue = data.getString(HistoryCheckFields.INSURANCE);
        if(data.has(HistoryCheckFields.FINANCE))
            this.financeCheck = data.getString(HistoryCheckFields.FINANCE);
        if(data.has(HistoryCheckFields.SCRAPPED))
            this.scrapCheckValue = data.getString(HistoryCheckFields.SCRAPPED);
        // Mileage is grouped with the price reads here, not with the vehicle details above; moving
        // it changes nothing, since no other field depends on it.
        if(data.has(HistoryCheckFields.MILEAGE))
            this.mileage = data.getString(HistoryCheckFields.MILEAGE);
        if(data.has(HistoryCheckFields.MILEAGE_RECORDED_DATE))
            this.mileage_recorded_date = data.getString(HistoryCheckFields.MILEAGE_RECORDED_DATE);

        
        // The last two reads; any new HistoryCheckFields key needs its own has-then-get step added
        // in this constructor, or it is never loaded.
        if(data.has(HistoryCheckFields.HELP))
            this.help = data.getString(HistoryCheckFields.HELP);
        if(data.has(HistoryCheckFields.PLATE_TRANSFER))
            this.plate_transfer = data.getString(HistoryCheckFields.PLATE_TRANSFER);

    }

    /**
     * Leaves every string field at " - " and data unset, for callers that fill values one by one
     * through setters.
     */
    public HistoryCheckData() {
    }

    /**
     * Returns " - " when the VEHICLE_REG key was absent or the no-arg constructor was used.
     */
    public String getVehicleReg() {
        return vehicleReg;
    }

    /**
     * Stores the argument as given, with no null or blank check; passing null makes getVehicleReg
     * return null rather than the placeholder, and every setter below behaves the same way.
     */
    public void setVehicleReg(String vehicleReg) {
        this.vehicleReg = vehicleReg;
    }

    public String getBadge_img_file() {
        return badge_img_file;
    }

    public void setBadge_img_file(String badge_img_file) {
        this.badge_img_file = badge_img_file;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns whatever setData last stored, or null if setData was never called on this instance.
     */
    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Loaded from the SCRAPPED key; the field name and key name differ.
     */
    public String getScrapCheckValue() {
        return scrapCheckValue;
    }

    public void setScrapCheckValue(String scrapCheckValue) {
        this.scrapCheckValue = scrapCheckValue;
    }

    /**
     * Loaded from the INSURANCE key, kept as text.
     */
    public String getInsuranceValue() {
        return insuranceValue;
    }

    public void setInsuranceValue(String insuranceValue) {
        this.insuranceValue = insuranceValue;
    }

    public String getRetailPriceValue() {
        return retailPriceValue;
    }

    public void setRetailPriceValue(String retailPriceValue) {
        this.retailPriceValue = retailPriceValue;
    }

    public String getPrivateSaleValue() {
        return privateSaleValue;
    }

    public void setPrivateSaleValue(String privateSaleValue) {
        this.privateSaleValue = privateSaleValue;
    }

    public String getTradeInPriceValue() {
        return tradeInPriceValue;
    }

    public void setTradeInPriceValue(String tradeInPriceValue) {
        this.tradeInPriceValue = tradeInPriceValue;
    }

    public String getAuctionPriceValue() {
        return auctionPriceValue;
    }

    public void setAuctionPriceValue(String auctionPriceValue) {
        this.auctionPriceValue = auctionPriceValue;
    }

    /**
     * Loaded from the FINANCE key, kept as text.
     */
    public String getFinanceCheck() {
        return financeCheck;
    }

    public void setFinanceCheck(String financeCheck) {
        this.financeCheck = financeCheck;
    }

    /**
     * Reports the current placeholder string, which can differ from the value held by fields that
     * were never loaded once setDefaultValue has run.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Changes only this field: every other field has already copied the old string at
     * construction. Example: after setDefaultValue("n/a"), an unloaded getMake() still returns " -
     * ".
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getCt_marker() {
        return ct_marker;
    }

    public void setCt_marker(String ct_marker) {
        this.ct_marker = ct_marker;
    }

    public String getManuf_date() {
        return manuf_date;
    }

    public void setManuf_date(String manuf_date) {
        this.manuf_date = manuf_date;
    }

    public String getReg_date() {
        return reg_date;
    }

    public void setReg_date(String reg_date) {
        this.reg_date = reg_date;
    }

    public String getV5c_date() {
        return v5c_date;
    }

    public void setV5c_date(String v5c_date) {
        this.v5c_date = v5c_date;
    }

    public String getLast_colour_date() {
        return last_colour_date;
    }

    public void setLast_colour_date(String last_colour_date) {
        this.last_colour_date = last_colour_date;
    }

    /**
     * Loaded from the COUNTRY_OF_ORIGIN key; its neighbour source comes from the separate SOURCE
     * key.
     */
    public String getCountry_of_origin() {
        return country_of_origin;
    }

    public void setCountry_of_origin(String country_of_origin) {
        this.country_of_origin = country_of_origin;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getImported() {
        return imported;
    }

    public void setImported(String imported) {
        this.imported = imported;
    }

    public String getImported_date() {
        return imported_date;
    }

    public void setImported_date(String imported_date) {
        this.imported_date = imported_date;
    }

    /**
     * This value and its date below come from two independent keys, so one may be filled while the
     * other stays " - ".
     */
    public String getVehicle_scrapped_dest() {
        return vehicle_scrapped_dest;
    }

    public void setVehicle_scrapped_dest(String vehicle_scrapped_dest) {
        this.vehicle_scrapped_dest = vehicle_scrapped_dest;
    }

    public String getVehicle_scrapped_dest_date() {
        return vehicle_scrapped_dest_date;
    }

    public void setVehicle_scrapped_dest_date(String vehicle_scrapped_dest_date) {
        this.vehicle_scrapped_dest_date = vehicle_scrapped_dest_date;
    }

    public String getUnscrapped() {
        return unscrapped;
    }

    public void setUnscrapped(String unscrapped) {
        this.unscrapped = unscrapped;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the BODY_DESC text captured at construction, or whatever setBody_class stored after
     * that.
     */
    public String getBody_class() {
        return body_class;
    }

    /**
     * Does not update body_desc, so after this call the two fields can disagree.
     */
    public void setBody_class(String body_class) {
        this.body_class = body_class;
    }

    public String getSeating_capacity() {
        return seating_capacity;
    }

    public void setSeating_capacity(String seating_capacity) {
        this.seating_capacity = seating_capacity;
    }

    public String getWheelplan() {
        return wheelplan;
    }

    public void setWheelplan(String wheelplan) {
        this.wheelplan = wheelplan;
    }

    public String getCo2() {
        return co2;
    }

    public void setCo2(String co2) {
        this.co2 = co2;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getEngine_number() {
        return engine_number;
    }

    public void setEngine_number(String engine_number) {
        this.engine_number = engine_number;
    }

    public String getFuel() {
        return fuel;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public String getMax_power() {
        return max_power;
    }

    public void setMax_power(String max_power) {
        this.max_power = max_power;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getPrev_acquire() {
        return prev_acquire;
    }

    public void setPrev_acquire(String prev_acquire) {
        this.prev_acquire = prev_acquire;
    }

    public String getPrev_dispose() {
        return prev_dispose;
    }

    public void setPrev_dispose(String prev_dispose) {
        this.prev_dispose = prev_dispose;
    }

    public String getPrev_keepers() {
        return prev_keepers;
    }

    public void setPrev_keepers(String prev_keepers) {
        this.prev_keepers = prev_keepers;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    /**
     * Both rate values are read from separate keys and are not derived from band or from each
     * other.
     */
    public String getRate_6_month() {
        return rate_6_month;
    }

    public void setRate_6_month(String rate_6_month) {
        this.rate_6_month = rate_6_month;
    }

    public String getRate_12_month() {
        return rate_12_month;
    }

    public void setRate_12_month(String rate_12_month) {
        this.rate_12_month = rate_12_month;
    }

    public String getEngine_size() {
        return engine_size;
    }

    public void setEngine_size(String engine_size) {
        this.engine_size = engine_size;
    }

    public String getBhp_count() {
        return bhp_count;
    }

    public void setBhp_count(String bhp_count) {
        this.bhp_count = bhp_count;
    }

    public String getModel_variant_name() {
        return model_variant_name;
    }

    public void setModel_variant_name(String model_variant_name) {
        this.model_variant_name = model_variant_name;
    }

    public String getDoor_count() {
        return door_count;
    }

    public void setDoor_count(String door_count) {
        this.door_count = door_count;
    }

    /**
     * Shares its source key with body_class at construction; setBody_desc below changes only this
     * field.
     */
    public String getBody_desc() {
        return body_desc;
    }

    public void setBody_desc(String body_desc) {
        this.body_desc = body_desc;
    }

    public String getCab_type() {
        return cab_type;
    }

    public void setCab_type(String cab_type) {
        this.cab_type = cab_type;
    }

    public String getGearbox_type() {
        return gearbox_type;
    }

    public void setGearbox_type(String gearbox_type) {
        this.gearbox_type = gearbox_type;
    }

    public String getNumber_of_axles() {
        return number_of_axles;
    }

    public void setNumber_of_axles(String number_of_axles) {
        this.number_of_axles = number_of_axles;
    }

    public String getGears_count() {
        return gears_count;
    }

    public void setGears_count(String gears_count) {
        this.gears_count = gears_count;
    }

    public String getSeat_count() {
        return seat_count;
    }

    public void setSeat_count(String seat_count) {
        this.seat_count = seat_count;
    }

    public String getUrban_cold_mpg() {
        return urban_cold_mpg;
    }

    public void setUrban_cold_mpg(String urban_cold_mpg) {
        this.urban_cold_mpg = urban_cold_mpg;
    }

    public String getExtra_urban_mpg() {
        return extra_urban_mpg;
    }

    public void setExtra_urban_mpg(String extra_urban_mpg) {
        this.extra_urban_mpg = extra_urban_mpg;
    }

    public String getCombined_mpg() {
        return combined_mpg;
    }

    public void setCombined_mpg(String combined_mpg) {
        this.combined_mpg = combined_mpg;
    }

    /**
     * Returns the COLOUR key's text; previous colours and the date of the last change are held
     * separately.
     */
    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public String getPrev_colours() {
        return prev_colours;
    }

    public void setPrev_colours(String prev_colours) {
        this.prev_colours = prev_colours;
    }

    public String getMax_speed_mph() {
        return max_speed_mph;
    }

    public void setMax_speed_mph(String max_speed_mph) {
        this.max_speed_mph = max_speed_mph;
    }

    public String getAcceleration_mph() {
        return acceleration_mph;
    }

    public void setAcceleration_mph(String acceleration_mph) {
        this.acceleration_mph = acceleration_mph;
    }

    /**
     * Holds the VIN_ENDING text exactly as read; this class performs no length or format check.
     */
    public String getVin_ending() {
        return vin_ending;
    }

    public void setVin_ending(String vin_ending) {
        this.vin_ending = vin_ending;
    }

    public String getPlate_transfer() {
        return plate_transfer;
    }

    public void setPlate_transfer(String plate_transfer) {
        this.plate_transfer = plate_transfer;
    }

    /**
     * Returns " - " unless setExported was called, since construction never fills this field.
     */
    public String getExported() {
        return exported;
    }

    public void setExported(String exported) {
        this.exported = exported;
    }

    /**
     * Mileage is text, so comparing two readings requires the caller to parse it first.
     */
    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getMileage_recorded_date() {
        return mileage_recorded_date;
    }

    public void setMileage_recorded_date(String mileage_recorded_date) {
        this.mileage_recorded_date = mileage_recorded_date;
    }

    /**
     * Returns " - " unless setUndergoing_a_vic was called, since construction never fills this
     * field.
     */
    public String getUndergoing_a_vic() {
        return undergoing_a_vic;
    }

    public void setUndergoing_a_vic(String undergoing_a_vic) {
        this.undergoing_a_vic = undergoing_a_vic;
    }

    public String getHelp() {
        return help;
    }

    /**
     * Like the other setters, replaces the value outright; restoring the placeholder means passing
     * getDefaultValue() or " - " explicitly.
     */
    public void setHelp(String help) {
        this.help = help;
    }
}
