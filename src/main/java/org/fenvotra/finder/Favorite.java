/*
 * Holds one saved favourite place as read from the favourites query: its name, address parts,
 * phone and database id, plus a flag for whether its list row is expanded.
 */
package org.fenvotra.finder;

class Favorite {
	public final String title;
	public final String address;
	public final String address2;
	public final String city;
	public final String state;
	public final String postcode;
	public final String country;
	public final String phone;
	public final int id;
	/**
	 * The only field that can change after construction; it starts false and the list adapter sets
	 * it whenever the row opens or closes.
	 */
	public boolean showMore;

	public Favorite(final String ptitle, final String paddress, final String paddress2, final String pcity,
			final String pstate, final String ppostcode, final String pcountry, final String pphone, final int pid) {
		title = ptitle;
		address = paddress;
		address2 = paddress2;
		city = pcity;
		state = pstate;
		postcode = ppostcode;
		country = pcountry;
		phone = pphone;
		id = pid;
		showMore = false;
	}
}
