/*
 * Describes one meme background: either a bundled drawable resource or a remote image at a URL. It
 * also holds the cache file path the picker adapter assigns. Title and url carry @Key so a Google
 * HTTP client JSON parse can fill them. getInitialItems supplies the built-in set of local
 * backgrounds, in Portuguese or English by locale.
 */
package com.garveria.memegenerator.models;

import com.garveria.memegenerator.R;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackgroundImage {
	
	@Key
	private String title;
	
	@Key
	private String url;
	
	/**
	 * Resource id used only for local images; stays 0 when an instance is filled from parsed data.
	 */
	private int drawable;
	
	public static String SOURCE_REMOTE = "REMOTE";
	
	public static String SOURCE_RESOURCE = "RESOURCE";
		
	/**
	 * Defaults to remote, so instances built with the no-argument constructor, such as parsed
	 * ones, count as remote.
	 */
	private String source = SOURCE_REMOTE;

	/**
	 * Set by the adapter when the row is bound; null until then.
	 */
	private String filePath;
	
	public BackgroundImage() {

	}
	
	/**
	 * A null remote throws on unboxing; false marks the image as a bundled resource.
	 */
	public BackgroundImage(String title, int drawable, Boolean remote) {
		
		this.title = title;
		
		this.drawable = drawable;
		
		if (remote) source = SOURCE_REMOTE;
		else source = SOURCE_RESOURCE;
	}
	
	/**
	 * Compares references, so this is true only while source holds the SOURCE_REMOTE field itself,
	 * as the constructors and the default assign it; isLocal works the same way, and a source that
	 * is neither makes both false.
	 */
	public boolean isRemote() {
		
		return source == SOURCE_REMOTE;
	}
	
	public boolean isLocal() {
		
		return source == SOURCE_RESOURCE;
	}
		
	/**
	 * Builds a new list on each call. Only the language is checked, so pt-BR also gets the 24
	 * Portuguese titles, and every other language gets the 16 English ones. Every entry is local.
	 * All 16 English drawables appear in the Portuguese list under translated titles, plus eight
	 * more. Titles feed the adapter's filter and cache file names.
	 */
	public static List<BackgroundImage> getInitialItems(Locale locale) {
		
		List<BackgroundImage> images = new ArrayList<BackgroundImage>();
		
		if (locale.getLanguage().equals("pt")) {
			
			images.add(new BackgroundImage("Alienígenas do passado",R.drawable.ancient_aliens, false));
			images.add(new BackgroundImage("Batman bate em Robin",R.drawable.batman_slap_robin, false));
			images.add(new BackgroundImage("Bebê sucesso",R.drawable.success_baby, false));
			images.add(new BackgroundImage("Brian com má sorte",R.drawable.bad_luck_brian, false));
			images.add(new BackgroundImage("Bob Esponja",R.drawable.sponge_bob, false));
			images.add(new BackgroundImage("Cachorro Doge",R.drawable.so_doge, false));
			images.add(new BackgroundImage("Chapolin Colorado",R.drawable.chapolin, false));
			images.add(new BackgroundImage("Cumpadre Washington",R.drawable.cumpadre, false));
			images.add(new BackgroundImage("Dilma",R.drawable.dilma, false));
			images.add(new BackgroundImage("Faustão",R.drawable.faustao, false));
			images.add(new BackgroundImage("Filosofiraptor",R.drawable.philosoraptor, false));
			images.add(new BackgroundImage("Fly de Futurama",R.drawable.fly_futurama, false));
			images.add(new BackgroundImage("Gato ranzinza",R.drawable.grumpy_cat, false));
			images.add(new BackgroundImage("Gato de negócios",R.drawable.bussiness_cat, false));
			images.add(new BackgroundImage("Joseph Ducreux",R.drawable.joseph_ducreux, false));
			images.add(new BackgroundImage("Mr. Bean",R.drawable.mr_bean, false));
			images.add(new BackgroundImage("Nerd",R.drawable.butthurt_dweller, false));
			images.add(new BackgroundImage("Porque você não",R.drawable.y_u_no, false));
			images.add(new BackgroundImage("Ratinho",R.drawable.ratinho, false));
			images.add(new BackgroundImage("Rubinho",R.drawable.rubinho, false));
			images.add(new BackgroundImage("Seu Madruga",R.drawable.seu_madruga, false));
			images.add(new BackgroundImage("Tiririca",R.drawable.tiririca, false));
			images.add(new BackgroundImage("Willie Wonka",R.drawable.condescending_wonka, false));
			images.add(new BackgroundImage("Yo Dawg",R.drawable.xzibit_yo_dawg, false));
			
		}
		else {
			
			images.add(new BackgroundImage("Ancient Aliens",R.drawable.ancient_aliens, false));
			images.add(new BackgroundImage("Bad Luck Brian",R.drawable.bad_luck_brian, false));
			images.add(new BackgroundImage("Batman Slap Robin",R.drawable.batman_slap_robin, false));
			images.add(new BackgroundImage("Bussiness Cat",R.drawable.bussiness_cat, false));
			images.add(new BackgroundImage("Butthurt Dweller",R.drawable.butthurt_dweller, false));
			images.add(new BackgroundImage("Condescending Wonka",R.drawable.condescending_wonka, false));
			images.add(new BackgroundImage("Fly Futurama",R.drawable.fly_futurama, false));
			images.add(new BackgroundImage("Grumpy Cat",R.drawable.grumpy_cat, false));
			images.add(new BackgroundImage("Joseph Ducreux",R.drawable.joseph_ducreux, false));
			images.add(new BackgroundImage("Mr. Bean",R.drawable.mr_bean, false));
			images.add(new BackgroundImage("Philosoraptor",R.drawable.philosoraptor, false));
			images.add(new BackgroundImage("So Doge",R.drawable.so_doge, false));
			images.add(new BackgroundImage("Sponge Bob",R.drawable.sponge_bob, false));
			images.add(new BackgroundImage("Success Baby",R.drawable.success_baby, false));
			images.add(new BackgroundImage("Yo Dawg",R.drawable.xzibit_yo_dawg, false));
			images.add(new BackgroundImage("Y u no",R.drawable.y_u_no, false));
			
		}
		
		return images;
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Changing the title after binding also changes the filter match and the cache file name the
	 * next bind computes.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Pass SOURCE_REMOTE or SOURCE_RESOURCE themselves, since isRemote and isLocal compare
	 * references.
	 */
	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
