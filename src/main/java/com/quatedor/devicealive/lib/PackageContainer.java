/*
 * Keeps one cached PackageContainer per package name in a static map and turns asset names into
 * file names and paths inside each package's assets directory. Each instance configures itself
 * lazily from the global Config package map: it picks its assets root and naming scheme, then
 * loads the package's config.json. The static resolvers apply `<lang>` substitution, a `pkg#name`
 * redirect to another package, an optional `-` marker that turns off `asset_prefix`, and then name
 * munging. Path lookups and scene lookups fall back through `inherit_packages` recursively.
 * setFilesDir must run before the first container is built, because configure dereferences
 * `_filesDir`.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;

import com.welvatro.lib.eval.Eval;
import com.quatedor.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageContainer {
	public static final String LOG_ID = "PackageContainer";
	public static final String DEFAULT_PACKAGE = "DEFAULT";
	
	/**
	 * Cache of containers by package name, read and filled only inside the synchronized
	 * getContainer and flushContainer. After a flush, the next lookup builds a new instance that
	 * reads its configuration again.
	 */
	public static HashMap<String, PackageContainer> _containers = new HashMap<String, PackageContainer>();
	/**
	 * Package used by the no-argument resolvers. Only getActivePackage overwrites it.
	 */
	public static String _currentPackage = DEFAULT_PACKAGE;
	public static long _currentPackageExpiration = -1L;
	public static File _filesDir; 
	/**
	 * Source of the `+lang` value used by performSubstitutions. While it is null, substitution
	 * falls back to an empty language.
	 */
	public static HashMap<String, Object> _stackVars;
	
	public static void setStackVars(HashMap<String, Object> sv) {
		_stackVars = sv;
	}
	
	/**
	 * If the constructor throws, for example because `_filesDir` is still null, this logs the
	 * error, returns null and caches nothing, so a later call tries again.
	 */
	public static synchronized PackageContainer getContainer(String packageName) {
		PackageContainer pc = null;
		if (_containers.containsKey(packageName)) {
			pc = _containers.get(packageName);
		} else try  {
			pc = new PackageContainer(packageName);
			_containers.put(packageName, pc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pc;
	}
	
	public static synchronized void flushContainer(String packageName) {
		_containers.remove(packageName);
	}
	
	public static PackageContainer getContainer() {
		return getContainer(_currentPackage);
	}
	
	public static String currentPackageName() {
		return _currentPackage;
	}
	
	public static long currentPackageExpiration() {
		return _currentPackageExpiration;
	}
	
	public static void setFilesDir(File fd) {
		_filesDir = fd;
	}
	
	public static PackageContainer getEffectivePackageContainer(String packageName, String assetName) {
		return getEffectivePackageContainer(getContainer(packageName), assetName);
	}
	
	/**
	 * Only the part before `#` is used here; for example `theme#bg.png` selects the container
	 * `theme`. Callers still pass the full name on to resolveAssetFilename, which splits it again.
	 */
	public static PackageContainer getEffectivePackageContainer(PackageContainer pc, String assetName) {
		String[] parts = assetName.split("#");
		if (parts.length > 1) {
			pc = PackageContainer.getContainer(parts[0]);
			assetName = parts[1];
		}
		return pc;
	}
	
	/**
	 * Example for package `shop` and `a.png`: with useDirs it gives `packages/shop/a.png`,
	 * otherwise `_shop__a.png`. A null container, the package name `_`, or skipInnerDirs leaves
	 * the name unchanged.
	 */
	public static String mungedName(PackageContainer pc, String assetName) {
		String packageName = "_";
		boolean useDirs = false;
		boolean skipInnerDirs = false;
		
		if (pc != null) {
			packageName = pc.name();
			useDirs = pc.useDirs();
			skipInnerDirs = pc.skipInnerDirs();
		}
		if (!packageName.equals("_") && !skipInnerDirs) {
			if (useDirs) {
				assetName = "packages/"+packageName+"/"+assetName;
			} else {
				assetName = "_"+packageName+"__"+assetName;
			}
		}
		
		return assetName;
	}
	
	/**
	 * For example, `intro_<lang>.mp4` with `+lang` = `de` becomes `intro_de.mp4`. A null map, a
	 * missing key or a non-String value all give an empty language, so the marker is simply
	 * removed.
	 */
	public static String performSubstitutions(String assetName) {
		String lang = "";
		
		try {
			lang = (String)_stackVars.get("+lang");
		} catch (Exception e) {
			
		}
		if (lang == null) {
			lang = "";
		}
		
		// replaceAll treats the language value as a regex replacement string.
		return assetName.replaceAll("<lang>", lang);
	}
	
	/**
	 * Steps run in this order: language substitution, `#` redirect, `-` marker, `asset_prefix`,
	 * munging. Example: container `main` with useDirs and `asset_prefix` `hd/` maps `logo.png` to
	 * `packages/main/hd/logo.png`, and `-logo.png` to `packages/main/logo.png`. A null container
	 * yields `.illegal`.
	 */
	public static String resolveAssetFilename(PackageContainer pc, String assetName, boolean disablePrefix) {
		String r = null;
		assetName = performSubstitutions(assetName);
		
		if (pc == null) {
			Log.w(LOG_ID, "resolveAssetFilename(): "+ assetName + ", pc = null");
			r = ".illegal";
		} else {
			// Splitting after substitution lets `<lang>` appear in the package part as well.
			String[] parts = assetName.split("#");
			if (parts.length > 1) {
				pc = PackageContainer.getContainer(parts[0]);
				assetName = parts[1];
			}
			
			if (assetName.startsWith("-")) {
				assetName = assetName.substring(1);
				disablePrefix = true;
			}
			
			if (!disablePrefix) {
				// A missing key or a null config throws here and is swallowed, so the name keeps
				// no prefix.
				try {
					assetName = pc.getConfig().getString("asset_prefix") + assetName;
				} catch (Exception e) {
					
				}
			}

			r = mungedName(pc, assetName);
			Log.i(LOG_ID, "resolveAssetFilename("+pc+", "+assetName+") = "+r);
		}
		
		return r;
	}
	
	public static String resolveAssetFilename(PackageContainer pc, String assetName) {
		return resolveAssetFilename(pc, assetName, false);
	}
	
	public static String resolveAssetFilename(String packageName, String assetName) {
		return resolveAssetFilename(getEffectivePackageContainer(packageName, assetName), assetName);
	}
	
	public static String resolveAssetFilename(String packageName, String assetName, boolean disablePrefix) {
		return resolveAssetFilename(getEffectivePackageContainer(packageName, assetName), assetName, disablePrefix);
	}
	
	public static String resolveAssetFilename(String assetName) {
		return resolveAssetFilename(getEffectivePackageContainer(_currentPackage, assetName), assetName);
	}

	public static String resolveAssetPath(String packageName, String assetName) {
		return resolveAssetPath(packageName, assetName, new HashSet<String>());
	}
	
	/**
	 * Builds the path in the effective package. If no file exists there, it tries each
	 * `inherit_packages` entry of packageName in order, depth first, and returns the first path
	 * that exists. If nothing exists, it returns the original path anyway. `searchedPackages`
	 * stops cycles: if A inherits B and B inherits A, B is not searched again.
	 */
	public static String resolveAssetPath(String packageName, String assetName, Set<String> searchedPackages) {
		searchedPackages.add(packageName);
		String path =  getEffectivePackageContainer(packageName, assetName).getAssetsPath() + File.separator + resolveAssetFilename(packageName, assetName);

		if (!new File(path).exists()) {
			try {
				PackageContainer pc = PackageContainer.getContainer(packageName);
				JSONArray searchPaths = pc.getConfig().optJSONArray("inherit_packages");
				if (searchPaths != null) {
					for (int i = 0; i < searchPaths.length(); i++) {
						String p = searchPaths.getString(i);
						if (!searchedPackages.contains(p)) {
							String inheritedPath = resolveAssetPath(p, assetName, searchedPackages);
							if (new File(inheritedPath).exists()) {
								path = inheritedPath;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
	
	/**
	 * This variant has no inheritance fallback and returns the path whether or not the file
	 * exists.
	 */
	public static String resolveAssetPath(String packageName, String assetName, boolean disablePrefix) {
		PackageContainer pc = getEffectivePackageContainer(packageName, assetName);
		String s = pc.getAssetsPath() + File.separator + resolveAssetFilename(packageName, assetName, disablePrefix);
		Log.i(LOG_ID, "resolveAssetPath: " + s);
		return s;
	}
	
	public static String resolveAssetPath(String assetName) {
		return resolveAssetPath(_currentPackage, assetName);
	}
	
	/* ==========================================================================================
	 * member vars & methods
	 */
	
	private JSONObject _pkgConfig;
	/**
	 * Fields are filled by configure(). Every accessor calls configure() first, so a container
	 * built while Config was not ready picks up its settings on a later call.
	 */
	private String _packageName;
	private boolean _useDirs;
	private boolean _skipInnerDirs;
	private String _assetsPath;
	/**
	 * Set only while configure() runs. It makes the nested configure() calls from mungedName
	 * return at once instead of recursing.
	 */
	private boolean _configuring;
	private boolean _configured;
	/**
	 * Becomes true when config.json loads. markBusy and markReady toggle it.
	 */
	private boolean _ready;
	
	public JSONObject getSceneDefinition(List<String> nameCandidates) {
		return getSceneDefinition(nameCandidates, _packageName, new HashSet<String>());
	}
	/**
	 * Checks the candidates in list order against this package's `screens` object and returns the
	 * first match. Otherwise it recurses depth first into `inherit_packages`, using
	 * `searchedPackages` against cycles. A missing `screens` object is logged and still falls
	 * through to inheritance. A null container or null config ends in the outer catch, which
	 * returns null.
	 */
	public static JSONObject getSceneDefinition(List<String> nameCandidates, String packageName, Set<String> searchedPackages) {
		searchedPackages.add(packageName);
		PackageContainer pc = getContainer(packageName);
		try {
			JSONObject pkg = pc.getConfig();
			try {
				JSONObject screens = pkg.getJSONObject("screens");
				for (String n : nameCandidates) {
					if (screens.has(n)) {
						Log.i(LOG_ID, "getSceneDefinition(): matched name: " + n + " in package: " + packageName);
						return screens.getJSONObject(n);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_ID, e.toString());
				e.printStackTrace();				
			}
			JSONArray searchPaths = pkg.optJSONArray("inherit_packages");
			if (searchPaths != null) {
				for (int i = 0; i < searchPaths.length(); i++) {
					String p = searchPaths.getString(i);
					if (!searchedPackages.contains(p)) {
						JSONObject scene = getSceneDefinition(nameCandidates, p, searchedPackages);
						if (scene != null) return scene;
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			e.printStackTrace();
		}
		
		Log.i(LOG_ID, "getSceneDefinition(): package " + packageName + ", no match for " + nameCandidates.toString());
		return null;
	}
	
	public static String getActivePackage(Context ctx) {
		return getActivePackage(ctx, null);
	}
	
	/**
	 * Considers each package that has an `active` expression, plus the default package. A package
	 * whose expression is true competes with its `priority` (0 if absent). A default package whose
	 * expression is not true competes with priority 100. Only a strictly higher priority replaces
	 * the current winner. Example: DEFAULT inactive scores 100, so `promo` active with priority
	 * 150 wins, but with priority 50 DEFAULT stays. An error in one entry skips only that entry.
	 * The result also becomes `_currentPackage`.
	 */
	public static String getActivePackage(Context ctx, String defaultPackageName) {
		String activePackage = null;
		int activePriority = -1;
		if (defaultPackageName == null) defaultPackageName = DEFAULT_PACKAGE;
		int defaultPriority = 100;
		
		JSONObject packages = Config.getPackageMap();
		if (packages != null) {
			Iterator<String> itor = packages.keys();
			
			while (itor.hasNext()) try {
				String p = itor.next();
				JSONObject pkg = packages.getJSONObject(p);
				Eval e = new Eval(new MiscHelper(ctx), ctx);
					
				Object active = pkg.opt("active");
				boolean b = false, isDefault = p.equals(defaultPackageName);
				
				if (active != null || isDefault) {
					Object r = e.eval(active);
					b = e.boolValue(r);
					if (b) {
						if (activePackage == null) {
							activePackage = p;
							activePriority = pkg.optInt("priority", 0);
						} else {
							int pri = pkg.optInt("priority", 0);
							if (pri > activePriority) {
								activePriority = pri;
								activePackage = p;
							}
						}
					} else if (isDefault) {
						if (activePackage == null) {
							activePackage = p;
							activePriority = defaultPriority;
						} else {
							if (defaultPriority > activePriority) {
								activePriority = defaultPriority;
								activePackage = p;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (activePackage == null) {
			activePackage = DEFAULT_PACKAGE;
		}

		Log.i(LOG_ID, "getActivePackage(): " + activePackage);
		_currentPackage = activePackage;
		
		return activePackage;
	}
	
	/**
	 * A package counts once its `active` or its `required` expression is true. `required` is
	 * evaluated only if `active` was not true.
	 */
	public static Set<String> getRequiredPackages(Context ctx) {
		Set<String> result = new HashSet<String>();
				
		JSONObject packages = Config.getPackageMap();
		if (packages != null) {
			Iterator<String> itor = packages.keys();
			while (itor.hasNext()) try {
				String p = itor.next();
				JSONObject pkg = packages.getJSONObject(p);
				Eval e = new Eval(new MiscHelper(ctx));

				/* 
				 * a package is considered required when it is either:
				 *   a) active now
				 *   b) explicitly named as 'required'
				 */
				
				boolean add = false;
				
				if (!add) {
					Object active = pkg.opt("active");
					if (active != null) {
						Object r = e.eval(active);
						if (e.boolValue(r)) add = true;
					}
				}
				
				if (!add) {
					Object required = pkg.opt("required");
					if (required != null) {
						Object r = e.eval(required);
						if (e.boolValue(r)) add = true;
					}
				}
				
				if (add) result.add(p);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.i(LOG_ID, "getRequiredPackages(): " + result.toString());
		return result;
	}

	/**
	 * Same rule as getRequiredPackages, with `loaded` as a third test. Later expressions are
	 * skipped once one is true.
	 */
	public static Set<String> getLoadedPackages(Context ctx) {
		Set<String> result = new HashSet<String>();
		
		/*
		 * a package is considered 'loaded' if it satisfies any of the following criteria:
		 *   a) 'active'
		 *   b) 'required'
		 *   c) 'loaded'
		 */
		
		JSONObject packages = Config.getPackageMap();
		if (packages != null) {
			Iterator<String> itor = packages.keys();
			while (itor.hasNext()) try {
				String p = itor.next();
				JSONObject pkg = packages.getJSONObject(p);
				Eval e = new Eval(new MiscHelper(ctx));

				boolean add = false;
				
				if (!add) {
					Object active = pkg.opt("active");
					if (active != null) {
						Object r = e.eval(active);
						if (e.boolValue(r)) add = true;
					}
				}
				
				if (!add) {
					Object required = pkg.opt("required");
					if (required != null) {
						Object r = e.eval(required);
						if (e.boolValue(r)) add = true;
					}
				}
				
				if (!add) {
					Object loaded = pkg.opt("loaded");
					if (loaded != null) {
						Object r = e.eval(loaded);
						if (e.boolValue(r)) add = true;
					}
				}

				if (add) result.add(p);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.i(LOG_ID, "getLoadedPackages(): " + result.toString());
		return result;
	}
	
	public PackageContainer(String packageName) throws Exception {
		_packageName = packageName;
		
		Log.i(LOG_ID, "new PackageContainer: " + packageName + ", assetsPath = " + _assetsPath);
		
		configure();
	}
	
	/**
	 * If Config is not ready, this returns without setting `_configured`, so every accessor tries
	 * again. Once it has run, `_configured` stays set even if config.json failed to load, and that
	 * load is not retried.
	 */
	private void configure() {
		if (_configured || _configuring) return;
		
		_assetsPath = _filesDir.getAbsolutePath();
		
		if (!Config.isReady()) {
			Log.i(LOG_ID, "new PackageContainer: " + _packageName + ", config !ready");
		} else {
			_configuring = true;
			JSONObject pkg = null;
			
			try {
				JSONObject packages = Config.getPackageMap();
				if (packages != null) {
					pkg = packages.getJSONObject(_packageName);
				}
			} catch (Exception e) {
			}
			
			if (pkg == null) {
				try {
					// Fallback when the package map has no entry for this name.
					JSONObject packages = Config.getObject("packages");
					pkg = packages.getJSONObject(_packageName);
				} catch (Exception e) {
				}
			}
			if (pkg != null) {
				// A `root` entry makes that directory the assets path and turns on skipInnerDirs.
				// mungedName then returns names unchanged, so files sit directly under the root.
				if (pkg.has("root")) {
					_assetsPath = pkg.optString("root", _assetsPath);
					_skipInnerDirs = true;
					_useDirs = true;
				} else {
					_useDirs = pkg.optBoolean("use_dirs", false);
				}
			}
			
			try {
				// mungedName calls name(), useDirs() and skipInnerDirs(), and each of those calls
				// configure(). The `_configuring` flag set above makes those nested calls return
				// at once.
				_pkgConfig = JSONLoader.loadFromFile(new File(_assetsPath + File.separator + mungedName(this, "config.json")));
				if (_pkgConfig != null) _ready = true;
			} catch (Exception e) {
			}
			Log.i(LOG_ID, "configure(): " + _packageName + " ready");
			
			_configuring = false;
			_configured = true;
		}
	}
	
	public String name() {
		configure();
		return _packageName;
	}
	public String version() {
		configure();
		return _pkgConfig != null ? _pkgConfig.optString("version", null) : null;
	}
	
	public JSONObject getConfig() {
		configure();
		if (_pkgConfig == null) {
			Log.w(LOG_ID, this + ": getConfig(), pkgConfig = null");
		}
		return _pkgConfig;
	}

	/**
	 * Without a manifest, the result is just `_ready`. With one, every listed file must exist: one
	 * missing file, or a manifest without a valid `files` array, gives false.
	 */
	public boolean ready() {
		configure();
		
		if (!_configured) {
			Log.i(LOG_ID, "ready(): " + name() + " !configured");
			return false;
		}
		JSONObject manifest = null;

		try {
			manifest = JSONLoader.loadFromFile(new File(_assetsPath + File.separator + mungedName(this, "manifest.json")));
		} catch (Exception e) {
		}
		
		Log.i(LOG_ID, "ready(): " + name() + " manifest = " + manifest + ", ready = " + _ready);
		
		if (manifest == null) return _ready;
		
		try {
			JSONArray files = manifest.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				// Manifest names go through resolveAssetFilename with the prefix turned off, but
				// `<lang>` substitution and the `#` redirect still apply.
				File f = new File(getAssetsPath() + File.separator + resolveAssetFilename(this, file.getString("name"), true));
				if (!f.exists()) {
					Log.i(LOG_ID, "missing file: " + f.toString());
					return false;
				}
			}
			Log.i(LOG_ID, name() + ": file check complete, returning _ready = " + _ready);
			return _ready;
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			return false;
		}
	}
	
	public void markBusy() {
		configure();
		
		Log.i(LOG_ID, name() + ": markBusy() -> _ready = false");
		_ready = false;
	}
	public void markReady() {
		configure();
		
		Log.i(LOG_ID, name() + ": markReady() -> _ready = true");
		_ready = true;
	}

	@Override
	public String toString() {
		return super.toString()+":"+_packageName;
	}
	
	public String getAssetsPath() {
		configure();
		Log.i(LOG_ID, toString() + ": getAssetsPath(): " + _assetsPath);
		return _assetsPath;
	}
	public boolean useDirs() {
		configure();
		return _useDirs;
	}
	public boolean skipInnerDirs() {
		configure();
		return _skipInnerDirs;
	}
	/**
	 * Locates the file through resolveAssetPath, so inherited packages are searched too. It reads
	 * the file in chunks of up to 8192 chars using the platform default charset. Any failure
	 * returns null.
	 */
	public String loadFileAsString(String file) {
		BufferedReader reader = null;
		
		try {
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new FileReader(resolveAssetPath(_packageName, file)));
			char[] buf = new char[8192];
			int cnt;
			while ((cnt = reader.read(buf)) > 0) {
				sb.append(buf, 0, cnt);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If the FileReader constructor threw, reader is still null; the resulting exception
			// here is swallowed.
			try { reader.close(); } catch (Exception e) {}
		}

		return null;
	}
}
