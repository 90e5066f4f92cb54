/*
 * Maps file names to Android drawable resource ids for list icons, and swaps those ids for
 * variants that show offline, favorite and sync state. The constructor fills two suffix tables
 * once: G_SuffixMap gives a detailed icon per extension, and G_SuffixMap1 gives a smaller set of
 * generic icons, mostly the file* ids that the six state methods recognise. GetFileClass1 and the
 * one-argument GetFileClass look up the lower-cased suffix after the last dot and fall back to
 * R.drawable.general. GetIconClassByDifferentState picks one state method from three flags. The
 * four-argument GetFileClass chains the generic lookup, the state overlay and, when nothing
 * changed, the detailed lookup.
 */
package com.dalrenex.triofox;

import java.util.HashMap;

/**
 * The only state is the two tables, which the constructor fills and the methods here only read, so
 * lookups need no particular call order.
 */
public class SuffixMap {
	/**
	 * Shared instance built when the class is first initialised; the constructor stays public, so
	 * any other instance gets its own separately filled tables.
	 */
	public static SuffixMap staticMap = new SuffixMap();
	/**
	 * Detailed icon per suffix. Keys are lower-case and include the leading dot, matching what
	 * GetFileClass extracts; for example ".pdf" maps to R.drawable.pdf.
	 */
	HashMap<String, Integer> G_SuffixMap = new HashMap<String, Integer>();
	/**
	 * Generic icon per suffix for the state-aware path. It covers fewer suffixes, so a suffix
	 * missing here resolves to R.drawable.general, which no state method lists, and gets no state
	 * overlay.
	 */
	HashMap<String, Integer> G_SuffixMap1 = new HashMap<String, Integer>();
	
	/**
	 * Keys must stay lower-case with a leading dot, because lookups lower-case the suffix but
	 * neither add nor strip anything. Several suffixes share one id, and a key put twice keeps
	 * only its later value.
	 */
	public SuffixMap() {
		G_SuffixMap.put(".png",  R.drawable.picture);
	    G_SuffixMap.put(".gif",  R.drawable.picture);
	    G_SuffixMap.put(".bmp",  R.drawable.picture);
	    G_SuffixMap.put(".jpg",  R.drawable.picture);
	    G_SuffixMap.put(".jpeg",  R.drawable.picture);
	    G_SuffixMap.put(".tiff",  R.drawable.picture);
	    G_SuffixMap.put(".tif",  R.drawable.picture);
	    G_SuffixMap.put(".cr2",  R.drawable.picture);
	    G_SuffixMap.put(".nef",  R.drawable.picture);
	    G_SuffixMap.put(".raf",  R.drawable.picture);
	    
	    G_SuffixMap.put(".aac",  R.drawable.music);
	    G_SuffixMap.put(".mid",  R.drawable.music);
	    G_SuffixMap.put(".mp3",  R.drawable.music);
	    G_SuffixMap.put(".mpa",  R.drawable.music);
	    G_SuffixMap.put(".wav",  R.drawable.music);
	    G_SuffixMap.put(".wma",  R.drawable.music);
	    G_SuffixMap.put(".ra",  R.drawable.music);
	    G_SuffixMap.put(".aif",  R.drawable.music);
	    G_SuffixMap.put(".m4a",  R.drawable.music);
	    
	    G_SuffixMap.put(".asf",  R.drawable.video);
	    G_SuffixMap.put(".avi",  R.drawable.video);
	    G_SuffixMap.put(".flv",  R.drawable.video);
	    G_SuffixMap.put(".mov",  R.drawable.video);
	    G_SuffixMap.put(".mp4",  R.drawable.video);
	    G_SuffixMap.put(".mpg",  R.drawable.video);
	    G_SuffixMap.put(".mpeg",  R.drawable.video);
	    G_SuffixMap.put(".rm",  R.drawable.video);
	    G_SuffixMap.put(".swf",  R.drawable.video);
	    G_SuffixMap.put(".wmv",  R.drawable.video);
	    G_SuffixMap.put(".divx",  R.drawable.video);
	    G_SuffixMap.put(".3gp",  R.drawable.video);
	    G_SuffixMap.put(".m4v",  R.drawable.video);
	    G_SuffixMap.put(".mp2",  R.drawable.video);
	    G_SuffixMap.put(".m4b",  R.drawable.video);
	    
	    G_SuffixMap.put(".doc", R.drawable.word);
	    G_SuffixMap.put(".docx", R.drawable.word);
	    
	    G_SuffixMap.put(".htm", R.drawable.htm);
	    G_SuffixMap.put(".html", R.drawable.htm);
	    G_SuffixMap.put(".asp", R.drawable.htm);
	    G_SuffixMap.put(".aspx", R.drawable.htm);
	    G_SuffixMap.put(".jsp", R.drawable.htm);
	    G_SuffixMap.put(".xhtml", R.drawable.htm);
	    

	    G_SuffixMap.put(".txt", R.drawable.txt);
	    G_SuffixMap.put(".log", R.drawable.txt);
	    
	    G_SuffixMap.put(".xls", R.drawable.xls);
	    G_SuffixMap.put(".xlsx", R.drawable.xls);

	    G_SuffixMap.put(".pdf", R.drawable.pdf);
	    
	    G_SuffixMap.put(".pptx", R.drawable.ppt);
	    G_SuffixMap.put(".ppt", R.drawable.ppt);
	    G_SuffixMap.put(".pps", R.drawable.ppt);

	    
	    G_SuffixMap.put(".dll",  R.drawable.dll);
	    G_SuffixMap.put(".drv",  R.drawable.dll);
	    G_SuffixMap.put(".sys",  R.drawable.dll);

	    
	    G_SuffixMap.put(".exe", R.drawable.exe);
	    
	    G_SuffixMap.put(".zip",  R.drawable.zip);
	    G_SuffixMap.put(".rar",  R.drawable.zip);
	    G_SuffixMap.put(".7z",  R.drawable.zip);
	    G_SuffixMap.put(".gz",  R.drawable.zip);
	    G_SuffixMap.put(".gzip",  R.drawable.zip);
	    G_SuffixMap.put(".zipx",  R.drawable.zip);
	    G_SuffixMap.put(".sitx",  R.drawable.zip);
	    G_SuffixMap.put(".sit",  R.drawable.zip);
	    G_SuffixMap.put(".tgz",  R.drawable.zip);
	    
	    G_SuffixMap.put(".jar", R.drawable.package_128);
	    G_SuffixMap.put(".tar",  R.drawable.package_128);
	    G_SuffixMap.put(".apk", R.drawable.package_128);
	    G_SuffixMap.put(".ipa", R.drawable.package_128);
	    G_SuffixMap.put(".pkg", R.drawable.package_128);
	    G_SuffixMap.put(".cab", R.drawable.package_128);
	    G_SuffixMap.put(".deb", R.drawable.package_128);
	    G_SuffixMap.put(".rpm", R.drawable.package_128);
	    
	    
	    G_SuffixMap.put(".cer",  R.drawable.cert);
	    G_SuffixMap.put(".csr",  R.drawable.cert);
	    G_SuffixMap.put(".p12",  R.drawable.cert);
	    G_SuffixMap.put(".pfx",  R.drawable.cert);
	    G_SuffixMap.put(".der",  R.drawable.cert);
	    G_SuffixMap.put(".keystore",  R.drawable.cert);
	    G_SuffixMap.put(".keychain",  R.drawable.cert);
	    
	    
	    G_SuffixMap.put(".csv",  R.drawable.csv);
	    G_SuffixMap.put(".eml",  R.drawable.mail); 
	    G_SuffixMap.put(".msg",  R.drawable.mail); 
	    G_SuffixMap.put(".pst",  R.drawable.mail); 
	    
	    G_SuffixMap.put(".rtf", R.drawable.docs);
	    G_SuffixMap.put(".pages", R.drawable.pages);
	    G_SuffixMap.put(".numbers", R.drawable.number);
	    G_SuffixMap.put(".tex",  R.drawable.docs);
	    G_SuffixMap.put(".wpd",  R.drawable.docs);
	    G_SuffixMap.put(".wps",  R.drawable.docs);
	    G_SuffixMap.put(".qxd",  R.drawable.docs);
	    G_SuffixMap.put(".ico",  R.drawable.docs);
	    G_SuffixMap.put(".icns",  R.drawable.docs);
	    G_SuffixMap.put(".key", R.drawable.keynote);
	    G_SuffixMap.put(".java", R.drawable.java);
	    G_SuffixMap.put(".class", R.drawable.java);
	    G_SuffixMap.put(".xml", R.drawable.xml);
	    G_SuffixMap.put(".config", R.drawable.xml);
	    G_SuffixMap.put(".msi", R.drawable.msi);
	    G_SuffixMap.put(".msu", R.drawable.msi);
	    G_SuffixMap.put(".bin", R.drawable.bin);
	    G_SuffixMap.put(".dat", R.drawable.bin);
	    G_SuffixMap.put(".dmp", R.drawable.bin);
	    G_SuffixMap.put(".hqx", R.drawable.bin);
	    
	    G_SuffixMap.put(".bat",  R.drawable.cmd);
	    G_SuffixMap.put(".cmd",  R.drawable.cmd);
	    
	    
	    G_SuffixMap.put(".sh",   R.drawable.cmd);
	    G_SuffixMap.put(".psd",  R.drawable.photoshop);
	    G_SuffixMap.put(".eps",  R.drawable.eps);
	    G_SuffixMap.put(".ps",   R.drawable.eps);
	    G_SuffixMap.put(".ai",   R.drawable.ai);
	    G_SuffixMap.put(".iso",   R.drawable.diskfile);
	    G_SuffixMap.put(".dmg",   R.drawable.diskfile);
	    G_SuffixMap.put(".pub",   R.drawable.pub);
	    G_SuffixMap.put(".dwg",  R.drawable.dwg);
	    
	    
	    G_SuffixMap.put(".qbb",  R.drawable.qbook);
	    G_SuffixMap.put(".qbw",  R.drawable.qbook);
	    G_SuffixMap.put(".iif",  R.drawable.qbook);
	    G_SuffixMap.put(".indd",  R.drawable.indd);
	    
	    // HashMap.put overwrites, so these calls replace the video entries for .swf and .flv made
	    // above, and GetFileClass returns R.drawable.flash for both; .fla is a new key.
	    G_SuffixMap.put(".swf",  R.drawable.flash);
	    G_SuffixMap.put(".flv",  R.drawable.flash);
	    G_SuffixMap.put(".fla",  R.drawable.flash);
	    
	    
	    
	    G_SuffixMap.put(".c",  R.drawable.c);
	    G_SuffixMap.put(".chm",  R.drawable.chm);
	    G_SuffixMap.put(".cpp",  R.drawable.cpp);
	    G_SuffixMap.put(".cs",  R.drawable.csharp);
	    G_SuffixMap.put(".h",  R.drawable.header);
	    G_SuffixMap.put(".js",  R.drawable.js);
	    G_SuffixMap.put(".lnk",  R.drawable.lnk);
	    G_SuffixMap.put(".mdb",  R.drawable.mdb);
	    G_SuffixMap.put(".accdb",  R.drawable.mdb);
	    G_SuffixMap.put(".m",  R.drawable.objc);
	    G_SuffixMap.put(".odp",  R.drawable.odp);
	    G_SuffixMap.put(".ods",  R.drawable.ods);
	    G_SuffixMap.put(".odt",  R.drawable.odt);
	    G_SuffixMap.put(".php",  R.drawable.php);
	    G_SuffixMap.put(".py",  R.drawable.python);
	    G_SuffixMap.put(".vb",  R.drawable.vb);
	    G_SuffixMap.put(".vcd",  R.drawable.vcd);
	    
	    G_SuffixMap.put(".fnt",  R.drawable.font);
	    G_SuffixMap.put(".fon",  R.drawable.font);
	    G_SuffixMap.put(".otf",  R.drawable.font);
	    G_SuffixMap.put(".ttf",  R.drawable.font);
	    G_SuffixMap.put(".cur",  R.drawable.font);
	    
	    
	    
	    G_SuffixMap.put(".pl",  R.drawable.code);
	    G_SuffixMap.put(".rss",  R.drawable.code);
	    G_SuffixMap.put(".sql",  R.drawable.code);
	    G_SuffixMap.put(".swift",  R.drawable.code);
	    
	    G_SuffixMap.put(".vsd", R.drawable.visio);
	    G_SuffixMap.put(".vsdx", R.drawable.visio);
	    G_SuffixMap.put(".xps", R.drawable.xps);
	    G_SuffixMap.put(".skp", R.drawable.sketch);
	    G_SuffixMap.put(".odg", R.drawable.odg);
	    G_SuffixMap.put(".odf", R.drawable.odf);
	    
	    	    
	    // The generic table lists only a subset of the image, audio and video suffixes above; for
	    // example .tiff and .m4a are absent, so GetFileClass1 returns R.drawable.general for them.
	    G_SuffixMap1.put(".png",  R.drawable.filepic);
	    G_SuffixMap1.put(".gif",  R.drawable.filepic);
	    G_SuffixMap1.put(".bmp",  R.drawable.filepic);
	    G_SuffixMap1.put(".jpg",  R.drawable.filepic);
	    G_SuffixMap1.put(".jpeg",  R.drawable.filepic);
	    
	    G_SuffixMap1.put(".aac",  R.drawable.filemusic);
	    G_SuffixMap1.put(".mid",  R.drawable.filemusic);
	    G_SuffixMap1.put(".mp3",  R.drawable.filemusic);
	    G_SuffixMap1.put(".mpa",  R.drawable.filemusic);
	    G_SuffixMap1.put(".wav",  R.drawable.filemusic);
	    G_SuffixMap1.put(".wma",  R.drawable.filemusic);
	    
	    G_SuffixMap1.put(".asf",  R.drawable.filemovie);
	    G_SuffixMap1.put(".avi",  R.drawable.filemovie);
	    G_SuffixMap1.put(".flv",  R.drawable.filemovie);
	    G_SuffixMap1.put(".mov",  R.drawable.filemovie);
	    G_SuffixMap1.put(".mp4",  R.drawable.filemovie);
	    G_SuffixMap1.put(".mpg",  R.drawable.filemovie);
	    G_SuffixMap1.put(".rm",  R.drawable.filemovie);
	    G_SuffixMap1.put(".swf",  R.drawable.filemovie);
	    G_SuffixMap1.put(".wmv",  R.drawable.filemovie);
	    
	    G_SuffixMap1.put(".doc", R.drawable.filedoc);
	    G_SuffixMap1.put(".docx", R.drawable.filedoc);	    
	    G_SuffixMap1.put(".rtf", R.drawable.filedoc);
	    
	    G_SuffixMap1.put(".htm", R.drawable.filehtm);
	    G_SuffixMap1.put(".html", R.drawable.filehtm);
	    
	    // Text and source suffixes share R.drawable.txt, which is not a case label in any state
	    // method. The four-argument GetFileClass therefore falls through to the detailed table for
	    // them; for example ".java" yields R.drawable.java in every state.
	    G_SuffixMap1.put(".txt", R.drawable.txt);
	    G_SuffixMap1.put(".log", R.drawable.txt);
	    G_SuffixMap1.put(".h", R.drawable.txt);
	    G_SuffixMap1.put(".c", R.drawable.txt);
	    G_SuffixMap1.put(".cpp", R.drawable.txt);
	    G_SuffixMap1.put(".java", R.drawable.txt);
	    G_SuffixMap1.put(".xml", R.drawable.txt);
	    
	    
	    G_SuffixMap1.put(".xls", R.drawable.filexls);
	    G_SuffixMap1.put(".xlsx", R.drawable.filexls);

	    G_SuffixMap1.put(".pdf", R.drawable.filepdf);
	    
	    G_SuffixMap1.put(".pptx", R.drawable.fileppt);
	    G_SuffixMap1.put(".ppt", R.drawable.fileppt);

	    G_SuffixMap1.put(".dll",  R.drawable.filedll);
	    // Only .dll and .exe from the executable group appear here; .sys, .drv and .msi have no
	    // generic entry.
	    G_SuffixMap1.put(".exe", R.drawable.fileexe);
	    
	    
	}
	
	/**
	 * Returns the generic icon for a name from G_SuffixMap1, or R.drawable.general when there is
	 * no dot or the suffix is not listed; a null name throws NullPointerException at lastIndexOf.
	 */
	public int GetFileClass1(String filename)
	{
		// Only the text after the last dot counts, so "backup.tar.gz" yields ".gz", and a
		// leading-dot name such as ".profile" is treated as all suffix.
		int lastpos1 = filename.lastIndexOf(".");
		int icon = R.drawable.general;
		if(lastpos1 >= 0)
		{
			String suffix = filename.substring(lastpos1);
			// Lower-casing makes the lookup case-insensitive: "Scan.PDF" gives ".pdf" and so
			// R.drawable.filepdf. A name ending in a dot gives ".", which matches no key.
			if(suffix != null)
				suffix = suffix.toLowerCase();
			// containsKey guards the get, so the Integer being unboxed is never null.
			if (G_SuffixMap1.containsKey(suffix)) {
				icon = G_SuffixMap1.get(suffix);
			}
		}
		return icon;
	}
	
	/**
	 * Same steps as GetFileClass1 but against the detailed table, so "clip.flv" gives
	 * R.drawable.flash and "notes" with no dot gives R.drawable.general.
	 */
	public int GetFileClass(String filename)
	{
		int lastpos1 = filename.lastIndexOf(".");
		int icon = R.drawable.general;
		if(lastpos1 >= 0)
		{
			String suffix = filename.substring(lastpos1);
			if(suffix != null)
				suffix = suffix.toLowerCase();
			if (G_SuffixMap.containsKey(suffix)) {
				icon = G_SuffixMap.get(suffix);
			}
		}
		return icon;
	}
	
	/**
	 * Chooses one overlay from the three flags and applies it to iconClass. Each overlay method
	 * returns its input unchanged for ids it does not list, so a caller can compare the result
	 * with iconClass to see whether a variant exists.
	 */
	public int GetIconClassByDifferentState(boolean offline, boolean inFavorite, boolean inSync, int iconClass) {
		if(offline){
			// Offline checks inSync first, so an offline item that is both synced and favorite
			// gets the _c variant, and the favorite flag is ignored.
			if(inSync)
				return GetFileClass_Offline_But_Exists_Local(iconClass);
		
			// Without local sync, an offline item always goes to a greyed mapping, with the
			// favorite mark when inFavorite is set.
			if(inFavorite)
				return GetFileClass_Offline_But_Marked_Favorite(iconClass);
			else
				return GetFileClass_Offline(iconClass);
		
		}else{
            // Online, the combined case must be tested before the single flags; otherwise a
            // favorite synced item would stop at the favorite-only variant.
            if(inFavorite&&inSync)
                return GetFileClass_Online_Marked_Favorite_And_InSync(iconClass);
            
            if(inFavorite)
                return GetFileClass_Online_Marked_Favorite(iconClass);
            
            if(inSync)
                return GetFileClass_Online_And_InSync(iconClass);
            
            // Online with neither flag set there is no overlay, so the input id comes back as is.
            return iconClass;

		}
	}
	
	/**
	 * Combines the suffix lookup in G_SuffixMap1 with the state overlay. The state methods only
	 * change the ids listed in their switch statements; when no state variant applies, the
	 * detailed icon from G_SuffixMap is returned.
	 */
	public int GetFileClass(String filename, boolean offline, boolean inFavorite,boolean inSync)
	{
	    // Starts from the generic id because only those ids have state variants; for example
	    // "plan.docx" gives R.drawable.filedoc.
	    int iconClass = this.GetFileClass1(filename);

	    // With offline=false, inFavorite=true and inSync=false, filedoc becomes
	    // R.drawable.filedoc_mark2, which differs from the input and is returned.
	    int stateClass = GetIconClassByDifferentState(offline, inFavorite, inSync, iconClass);
	    // Equal ids mean no variant applied, either because the item is online with no flags or
	    // because the id is not listed. For example "a.zip" gives R.drawable.general, which no
	    // state method lists, so the detailed table supplies R.drawable.zip.
	    if (stateClass == iconClass)
	        return this.GetFileClass(filename);
	    return stateClass;
	}
	
	/**
	 * Greyed variants with the _g suffix, for offline items that are neither synced nor favorite.
	 * Only the listed file* and folder ids are mapped.
	 */
	public int GetFileClass_Offline(int iconClass)
	{
	  switch(iconClass){
	    case R.drawable.fileunknown:
	      return R.drawable.fileunknown_g;
	    case R.drawable.filedoc:
	      return R.drawable.filedoc_g;
	    case R.drawable.filetxt:
	      return R.drawable.filetxt_g;
	    case R.drawable.filexls:
	      return R.drawable.filexls_g;
	    case R.drawable.fileppt:
	      return R.drawable.fileppt_g;
	    case R.drawable.filepdf:
	      return R.drawable.filepdf_g;
	    case R.drawable.filedll:
	      return R.drawable.filedll_g;
	    case R.drawable.fileexe:
	      return R.drawable.fileexe_g;
	    case R.drawable.filehtm:
	      return R.drawable.filehtm_g;
	    case R.drawable.filemovie:
	      return R.drawable.filemovie_g;
	    case R.drawable.filemusic:
	      return R.drawable.filemusic_g;
	    case R.drawable.filepic:
	      return R.drawable.filepic_g;
	      
	    // The suffix tables never produce folder ids, so these cases apply only when a caller
	    // passes a folder id in directly.
	    case R.drawable.ic_folder_plain:
	      return R.drawable.folder2_g;
	    case R.drawable.ic_folder_shared:
	      return R.drawable.sharefolder_g;
	    case R.drawable.ic_folder_attached:
	      return R.drawable.pcfolder_g;
	    case R.drawable.ic_folder_team:
	      return R.drawable.teamfolder_g;
	    case R.drawable.ic_folder_versioned:
	      return R.drawable.folderver_g;
	    case R.drawable.sharerootfolder:
	      return R.drawable.sharerootfolder_g;
	  }
	  // Fall-through for unlisted ids such as R.drawable.general; the equality test in the
	  // four-argument GetFileClass depends on this returning the same value.
	  return iconClass;
	}

	    
	/**
	 * Offline but stored locally: file ids get _c variants, while folder ids get the same _g ids
	 * that GetFileClass_Offline returns.
	 */
	public int GetFileClass_Offline_But_Exists_Local(int iconClass)
	{
	  switch(iconClass){
	    case R.drawable.fileunknown:
	      return R.drawable.fileunknown_c;
	    case R.drawable.filedoc:
	      return R.drawable.filedoc_c;
	    case R.drawable.filetxt:
	      return R.drawable.filetxt_c;
	    case R.drawable.filexls:
	      return R.drawable.filexls_c;
	    case R.drawable.fileppt:
	      return R.drawable.fileppt_c;
	    case R.drawable.filepdf:
	      return R.drawable.filepdf_c;
	    case R.drawable.filedll:
	      return R.drawable.filedll_c;
	    case R.drawable.fileexe:
	      return R.drawable.fileexe_c;
	    case R.drawable.filehtm:
	      return R.drawable.filehtm_c;
	    case R.drawable.filemovie:
	      return R.drawable.filemovie_c;
	    case R.drawable.filemusic:
	      return R.drawable.filemusic_c;
	    case R.drawable.filepic:
	      return R.drawable.filepic_c;
	      
	    // These folder mappings match GetFileClass_Offline case for case, so an offline folder
	    // looks the same whether or not it is synced.
	    case R.drawable.ic_folder_plain:
	      return R.drawable.folder2_g;
	    case R.drawable.ic_folder_shared:
	      return R.drawable.sharefolder_g;
	    case R.drawable.ic_folder_attached:
	      return R.drawable.pcfolder_g;
	    case R.drawable.ic_folder_team:
	      return R.drawable.teamfolder_g;
	    case R.drawable.ic_folder_versioned:
	      return R.drawable.folderver_g;
	    case R.drawable.sharerootfolder:
	      return R.drawable.sharerootfolder_g;
	  }
	  return iconClass;
	}        

	    
	/**
	 * Offline favorites that are not synced: each listed file and folder id maps to its _g_bm
	 * variant.
	 */
	public int GetFileClass_Offline_But_Marked_Favorite(int iconClass)
	{
	    switch(iconClass){
	        case R.drawable.fileunknown:
	            return R.drawable.fileunknown_g_bm;
	        case R.drawable.filedoc:
	            return R.drawable.filedoc_g_bm;
	        case R.drawable.filetxt:
	            return R.drawable.filetxt_g_bm;
	        case R.drawable.filexls:
	            return R.drawable.filexls_g_bm;
	        case R.drawable.fileppt:
	            return R.drawable.fileppt_g_bm;
	        case R.drawable.filepdf:
	            return R.drawable.filepdf_g_bm;
	        case R.drawable.filedll:
	            return R.drawable.filedll_g_bm;
	        case R.drawable.fileexe:
	            return R.drawable.fileexe_g_bm;
	        case R.drawable.filehtm:
	            return R.drawable.filehtm_g_bm;
	        case R.drawable.filemovie:
	            return R.drawable.filemovie_g_bm;
	        case R.drawable.filemusic:
	            return R.drawable.filemusic_g_bm;
	        case R.drawable.filepic:
	            return R.drawable.filepic_g_bm;
	            
	        case R.drawable.ic_folder_plain:
	            return R.drawable.folder2_g_bm;
	        case R.drawable.ic_folder_shared:
	            return R.drawable.sharefolder_g_bm;
	        case R.drawable.ic_folder_attached:
	            return R.drawable.pcfolder_g_bm;
	        case R.drawable.ic_folder_team:
	            return R.drawable.teamfolder_g_bm;
	        case R.drawable.ic_folder_versioned:
	            return R.drawable.folderver_g_bm;
	        case R.drawable.sharerootfolder:
	            return R.drawable.sharerootfolder_g_bm;
	    }
	    return iconClass;
	}


	/**
	 * Online and synced but not favorite: listed file and folder ids map to _check3 variants.
	 */
	public int GetFileClass_Online_And_InSync(int iconClass)
	{
	  switch(iconClass){
	    case R.drawable.fileunknown:
	      return R.drawable.fileunknown_check3;
	    case R.drawable.filedoc:
	      return R.drawable.filedoc_check3;
	    case R.drawable.filetxt:
	      return R.drawable.filetxt_check3;
	    case R.drawable.filexls:
	      return R.drawable.filexls_check3;
	    case R.drawable.fileppt:
	      return R.drawable.fileppt_check3;
	    case R.drawable.filepdf:
	      return R.drawable.filepdf_check3;
	    case R.drawable.filedll:
	      return R.drawable.filedll_check3;
	    case R.drawable.fileexe:
	      return R.drawable.fileexe_check3;
	    case R.drawable.filehtm:
	      return R.drawable.filehtm_check3;
	    case R.drawable.filemovie:
	      return R.drawable.filemovie_check3;
	    case R.drawable.filemusic:
	      return R.drawable.filemusic_check3;
	    case R.drawable.filepic:
	      return R.drawable.filepic_check3;
	      
	    case R.drawable.ic_folder_plain:
	      return R.drawable.folder2_check3;
	    case R.drawable.ic_folder_shared:
	      return R.drawable.sharefolder_check3;
	    case R.drawable.ic_folder_attached:
	      return R.drawable.pcfolder_check3;
	    case R.drawable.ic_folder_team:
	      return R.drawable.teamfolder_check3;
	    case R.drawable.ic_folder_versioned:
	      return R.drawable.folderver_check3;
	    case R.drawable.sharerootfolder:
	      return R.drawable.sharerootfolder_check3;
	  }
	  return iconClass;
	}

	    
	/**
	 * Online favorite that is not synced: listed file and folder ids map to _mark2 variants.
	 */
	public int GetFileClass_Online_Marked_Favorite(int iconClass)
	{
	  switch(iconClass){
	    case R.drawable.fileunknown:
	      return R.drawable.fileunknown_mark2;
	    case R.drawable.filedoc:
	      return R.drawable.filedoc_mark2;
	    case R.drawable.filetxt:
	      return R.drawable.filetxt_mark2;
	    case R.drawable.filexls:
	      return R.drawable.filexls_mark2;
	    case R.drawable.fileppt:
	      return R.drawable.fileppt_mark2;
	    case R.drawable.filepdf:
	      return R.drawable.filepdf_mark2;
	    case R.drawable.filedll:
	      return R.drawable.filedll_mark2;
	    case R.drawable.fileexe:
	      return R.drawable.fileexe_mark2;
	    case R.drawable.filehtm:
	      return R.drawable.filehtm_mark2;
	    case R.drawable.filemovie:
	      return R.drawable.filemovie_mark2;
	    case R.drawable.filemusic:
	      return R.drawable.filemusic_mark2;
	    case R.drawable.filepic:
	      return R.drawable.filepic_mark2;
	      
	    case R.drawable.ic_folder_plain:
	      return R.drawable.folder2_mark2;
	    case R.drawable.ic_folder_shared:
	      return R.drawable.sharefolder_mark2;
	    case R.drawable.ic_folder_attached:
	      return R.drawable.pcfolder_mark2;
	    case R.drawable.ic_folder_team:
	      return R.drawable.teamfolder_mark2;
	    case R.drawable.ic_folder_versioned:
	      return R.drawable.folderver_mark2;
	    case R.drawable.sharerootfolder:
	      return R.drawable.sharerootfolder_mark2;
	  }
	  return iconClass;
	}


	/**
	 * Online, favorite and synced: listed ids map to _check_bm variants.
	 * GetIconClassByDifferentState tests this case before the other online cases.
	 */
	public int GetFileClass_Online_Marked_Favorite_And_InSync(int iconClass)
	{
	    switch(iconClass){
	        case R.drawable.fileunknown:
	            return R.drawable.fileunknown_check_bm;
	        case R.drawable.filedoc:
	            return R.drawable.filedoc_check_bm;
	        case R.drawable.filetxt:
	            return R.drawable.filetxt_check_bm;
	        case R.drawable.filexls:
	            return R.drawable.filexls_check_bm;
	        case R.drawable.fileppt:
	            return R.drawable.fileppt_check_bm;
	        case R.drawable.filepdf:
	            return R.drawable.filepdf_check_bm;
	        case R.drawable.filedll:
	            return R.drawable.filedll_check_bm;
	        case R.drawable.fileexe:
	            return R.drawable.fileexe_check_bm;
	        case R.drawable.filehtm:
	            return R.drawable.filehtm_check_bm;
	        case R.drawable.filemovie:
	            return R.drawable.filemovie_check_bm;
	        case R.drawable.filemusic:
	            return R.drawable.filemusic_check_bm;
	        case R.drawable.filepic:
	            return R.drawable.filepic_check_bm;
	            
	        case R.drawable.ic_folder_plain:
	            return R.drawable.folder2_check_bm;
	        case R.drawable.ic_folder_shared:
	            return R.drawable.sharefolder_check_bm;
	        case R.drawable.ic_folder_attached:
	            return R.drawable.pcfolder_check_bm;
	        case R.drawable.ic_folder_team:
	            return R.drawable.teamfolder_check_bm;
	        case R.drawable.ic_folder_versioned:
	            return R.drawable.folderver_check_bm;
	        case R.drawable.sharerootfolder:
	            return R.drawable.sharerootfolder_check_bm;
	    }
	    // Unlisted ids pass through here as in the other state methods, which keeps the equality
	    // test in the four-argument GetFileClass valid.
	    return iconClass;
	}

}
