/*
 * Names ArrayList of BackgroundImage as its own type, adding no members.
 */
package com.garveria.memegenerator.models;

import java.util.ArrayList;

public class BackgroundImages extends ArrayList<BackgroundImage> {

}
