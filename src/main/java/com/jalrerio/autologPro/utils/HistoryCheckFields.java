/*
 * String keys for the fields of a stored history check record, so every reader and writer uses the
 * same spelling. Each reply key's value is exactly its constant's name, so a record written under
 * one constant is found by the same constant. The two lower-case keys hold values the app adds
 * itself.
 */
package com.jalrerio.autologPro.utils;

/**
 * Keys of a stored history check record. The record is the parsed goq reply, keyed by its XML
 * element names, plus the registration and badge keys the app adds (AutologContract).
 * The keys of fields no reply carries follow the same convention: the key is the name.
 */
public class HistoryCheckFields {

    /**
     * Lower-case, unlike every reply key below, so these added values do not share a key with any
     * field listed here.
     */
    public static final String VEHICLE_REG = "vehicle_reg";
    public static final String BADGE_IMG_FILE = "badge_img_file";
    /** The only variant key a reply carries. */
    public static final String MODEL_VARIANT = "MODEL_VARIANT_NAME";

    /**
     * The reply keys from here on are sorted by name. Each value must stay the same text as the
     * stored key, because changing a value stops lookups of records already saved under the old
     * text.
     */
    public static final String ACCELERATION_MPH = "ACCELERATION_MPH";
    public static final String AUCTION_PRICE = "AUCTION_PRICE";
    public static final String BAND = "BAND";
    public static final String BHP_COUNT = "BHP_COUNT";
    public static final String BODY = "BODY";
    public static final String BODY_DESC = "BODY_DESC";
    public static final String CAB_TYPE = "CAB_TYPE";
    public static final String CC = "CC";
    public static final String CO2 = "CO2";
    public static final String COLOUR = "COLOUR";
    public static final String COMBINED_MPG = "COMBINED_MPG";
    public static final String COUNTRY_OF_ORIGIN = "COUNTRY_OF_ORIGIN";
    public static final String CT_MARKER = "CT_MARKER";
    public static final String CUSTOM_FIELD_HISTORYRESULT = "CUSTOM_FIELD_HISTORYRESULT";
    /**
     * The three CUSTOM_FIELD keys are ordinary reply keys; they follow the same naming rule as the
     * rest.
     */
    public static final String CUSTOM_FIELD_MILEAGERESULT = "CUSTOM_FIELD_MILEAGERESULT";
    public static final String CUSTOM_FIELD_VALUATIONRESULT = "CUSTOM_FIELD_VALUATIONRESULT";
    public static final String DOOR_COUNT = "DOOR_COUNT";
    public static final String ENGINE_NUMBER = "ENGINE_NUMBER";
    public static final String ENGINE_SIZE = "ENGINE_SIZE";
    public static final String EXPORTED = "EXPORTED";
    public static final String EXTRA_URBAN_MPG = "EXTRA_URBAN_MPG";
    public static final String FINANCE = "FINANCE";
    public static final String FUEL = "FUEL";
    public static final String GEARBOX_TYPE = "GEARBOX_TYPE";
    public static final String GEARS_COUNT = "GEARS_COUNT";
    public static final String HELP = "HELP";
    public static final String IMPORTED = "IMPORTED";
    public static final String IMPORTED_DATE = "IMPORTED_DATE";
    public static final String INSURANCE = "INSURANCE";
    public static final String LAST_COLOUR_DATE = "LAST_COLOUR_DATE";
    public static final String MAKE = "MAKE";
    public static final String MANUF_DATE = "MANUF_DATE";
    public static final String MAX_POWER = "MAX_POWER";
    public static final String MAX_SPEED_MPH = "MAX_SPEED_MPH";
    public static final String MILEAGE = "MILEAGE";
    public static final String MILEAGE_RECORDED_DATE = "MILEAGE_RECORDED_DATE";
    public static final String MODEL = "MODEL";
    /**
     * Holds the same text as MODEL_VARIANT, so both constants read and write one entry. If either
     * value changes without the other, they will name different entries.
     */
    public static final String MODEL_VARIANT_NAME = "MODEL_VARIANT_NAME";
    public static final String NUMBER_OF_AXLES = "NUMBER_OF_AXLES";
    public static final String PLATE_TRANSFER = "PLATE_TRANSFER";
    public static final String PLATE_TRANSFER_DATE = "PLATE_TRANSFER_DATE";
    public static final String PREV_ACQUIRE = "PREV_ACQUIRE";
    public static final String PREV_COLOURS = "PREV_COLOURS";
    public static final String PREV_DISPOSE = "PREV_DISPOSE";
    public static final String PREV_KEEPERS = "PREV_KEEPERS";
    public static final String PRIVATE_PRICE = "PRIVATE_PRICE";
    public static final String RATE_12_MONTH = "RATE_12_MONTH";
    public static final String RATE_6_MONTH = "RATE_6_MONTH";
    public static final String REG_DATE = "REG_DATE";
    public static final String RETAIL_PRICE = "RETAIL_PRICE";
    public static final String SCRAPPED = "SCRAPPED";
    public static final String SEATING_CAPACITY = "SEATING_CAPACITY";
    public static final String SEAT_COUNT = "SEAT_COUNT";
    public static final String SOURCE = "SOURCE";
    public static final String START_DATE = "START_DATE";
    public static final String STOLEN = "STOLEN";
    public static final String TRADE_IN_PRICE = "TRADE_IN_PRICE";
    public static final String UNSCRAPPED = "UNSCRAPPED";
    /**
     * Used as it stands; the value must match the key in stored records letter for letter, so it
     * is not renamed.
     */
    public static final String UNSERGOING_A_VIC = "UNSERGOING_A_VIC";
    public static final String URBAN_COLD_MPG = "URBAN_COLD_MPG";
    public static final String V5C_DATE = "V5C_DATE";
    public static final String VEHICLE_SCRAPPED_DEST = "VEHICLE_SCRAPPED_DEST";
    public static final String VEHICLE_SCRAPPED_DEST_DATE = "VEHICLE_SCRAPPED_DEST_DATE";
    public static final String VIN_ENDING = "VIN_ENDING";
    /**
     * Last key in the sorted list; a new reply key goes in its place by name and must have a value
     * equal to its name.
     */
    public static final String WHEELPLAN = "WHEELPLAN";
}
