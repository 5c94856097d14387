/*
 * Immutable playlist entry. Each shorter constructor chains into the eleven-argument one, which
 * replaces every null string with an empty string and a null type with LIVE, so readers never need
 * null checks on these fields. The shorter forms set rating and addedAt to zero, catch-up to off
 * with zero days, and both EPG fields to empty.
 */
package com.zenriro.tv;

/**
 * Élément d'une playlist : chaîne en direct, film ou série.
 */
final class Channel {
    enum Type { LIVE, MOVIE, SERIES }

    final String name;
    final String group;
    final String streamUrl;
    final Type type;
    final String imageUrl;
    final double rating;
    final long addedAt;
    final boolean catchupAvailable;
    final int catchupDays;
    final String epgId;
    final String epgUrl;

    /**
     * Five-argument form: it passes rating 0 and addedAt 0, and the next constructors then add
     * catch-up false and empty EPG values.
     */
    Channel(String name, String group, String streamUrl, Type type, String imageUrl) {
        this(name, group, streamUrl, type, imageUrl, 0, 0);
    }

    Channel(String name, String group, String streamUrl, Type type, String imageUrl,
            double rating, long addedAt) {
        this(name, group, streamUrl, type, imageUrl, rating, addedAt, false, 0);
    }

    Channel(String name, String group, String streamUrl, Type type, String imageUrl,
            double rating, long addedAt, boolean catchupAvailable, int catchupDays) {
        this(name, group, streamUrl, type, imageUrl, rating, addedAt, catchupAvailable, catchupDays, "", "");
    }

    Channel(String name, String group, String streamUrl, Type type, String imageUrl,
            double rating, long addedAt, boolean catchupAvailable, int catchupDays,
            String epgId, String epgUrl) {
        this.name = name == null ? "" : name;
        this.group = group == null ? "" : group;
        this.streamUrl = streamUrl == null ? "" : streamUrl;
        // A null type falls back to LIVE, so code that switches on type always gets a real
        // constant.
        this.type = type == null ? Type.LIVE : type;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        // rating, addedAt and catchupDays are stored as given, with no range check.
        this.rating = rating;
        this.addedAt = addedAt;
        this.catchupAvailable = catchupAvailable;
        this.catchupDays = catchupDays;
        this.epgId = epgId == null ? "" : epgId;
        this.epgUrl = epgUrl == null ? "" : epgUrl;
    }
}
