/*
 * Holds one point of interest: its database id, name, address parts, phone and coordinates,
 * whether its address should be hidden, and a saved flag, the only field that can change after
 * construction.
 */
package org.fenvotra.finder;

class POI {
    public final String name;
    public final String address;
    public final String address2;
    public final String city;
    public final String state;
    public final String postcode;
    public final String country;
    public final int id;
    public final double latitude;
    public final double longitude;
    public final String phone;
    public final boolean hideAddress;
    public boolean saved;

    /**
     * Arguments come id first and hide-address and saved last, an order that differs from the
     * fields, so callers must pass them exactly in this order.
     */
    public POI(final int pid, final String pname, final String paddress, final String paddress2,
               final String pcity, final String pstate, final String ppostcode, final String pcountry,
               final String pphone, final double platitude, final double plongitude,
               final boolean phideAddress, final boolean psaved) {
        name = pname;
        address = paddress;
        address2 = paddress2;
        city = pcity;
        state = pstate;
        postcode = ppostcode;
        country = pcountry;
        id = pid;
        phone = pphone;
        saved = psaved;
        latitude = platitude;
        longitude = plongitude;
        hideAddress = phideAddress;
    }
}
