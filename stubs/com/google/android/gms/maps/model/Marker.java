// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Marker): a marker
// kept by the GoogleMap stand-in (position, title, snippet, draggable); nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private LatLng position;
	private String title;
	private String snippet;
	private boolean draggable;

	/** Made by GoogleMap.addMarker; owner is the map's marker list. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void remove() {
		owner.remove(this);
	}
}
