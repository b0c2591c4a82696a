/*
 * An ORMLite entity of the advertising_banners table: a generated integer id, the placement it
 * belongs to, and two colour columns held as long values.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One advertising banner of a placement.
 */
@DatabaseTable(tableName = "advertising_banners")
public class AdvertisingBanner {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "placement_id")
    private String placementId;

    @DatabaseField(columnName = "google_content_bg_color")
    private long googleContentBgColor;

    @DatabaseField(columnName = "google_stroke_color")
    private long googleStrokeColor;
}
