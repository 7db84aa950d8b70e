/*
 * Holds the per-ribbon lookup tables and turns SubApplication.global_stats into vote rankings.
 * Four arrays are parallel by index: ribbon code "n" sits at index n-1 in colors, and the same
 * index gives its drawable name, short title (fors) and description; the constructor swaps titles
 * and descriptions to English unless the default locale language is Spanish. The ByCod methods map
 * a code to those entries, and the two ordered_global_stats methods sum vote strings from
 * global_stats, whose list position equals the ribbon code, returning them in a TreeMap sorted by
 * descending count through ValueComparator.
 */
package fja.geodiversion.solidarityribbon;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Shared information about the ribbon codes 
 */

public class Ribbons {

	/** Drawable names of the ribbons, in the same order as colors 
	 */
	public String[] drawables = new String[]{
		"white_ribbon",     
		"yellow_ribbon",   
		"red_ribbon",        
		"red_ribbon",        
		"black_ribbon",      
		"lilac_ribbon",      
		"blue_ribbon",       
		"blue_ribbon",       
		"blue_ribbon",       
		"green_ribbon",     
		"green_ribbon",      
		"green_ribbon",      
		"coffe_ribbon",      
		"pink_ribbon",       
		"gray_ribbon",       
		"gray_ribbon",       
		"orange_ribbon",     
		"blue_square_ribbon",
		"autism_ribbon",
		"homo_ribbon",   
		"oldage_ribbon",     
		"orange_ribbon",
		"green_ribbon",      
		"green_ribbon",      
		"green_ribbon",      
		"red_ribbon",        
		"yellow_ribbon",     
		"green_ribbon",
		"by_cause",
		"lilac_ribbon",
		"disabled_ribbon", // Discapacitados
		"rare_ribbon",  	   // Enfermedades Raras
		"orange_ribbon",   // Ictus
		"orange_ribbon",   // Esclerosis Múltiple
		"yellow_ribbon",   // Hong Kong
		"red_ribbon",      // ebola
		"blue_ribbon",     // Enfermedad de Huntington
		"lilac_ribbon",   // Alzeimer
		"lilac_ribbon"    // Fibromialgia
		};

	/**
	 * Ribbon codes as strings; their integer value is used as the position in global_stats, so
	 * that list needs a slot for every code up to the last one here.
	 */
	public String[] colors = new String[]{   
			"1",       
			"2",       
			"3",       
			"4",       
			"5",       
			"6",       
			"7",       
			"8",       
			"9",       
			"10",      
			"11",      
			"12",      
			"13",      
			"14",      
			"15",      
			"16",      
			"17",      
			"18",      
			"19",      
			"20",      
			"21",      
			"22",      
			"23",      
			"24",      
			"25",      
			"26",       
			"27",       
			"28",       
			"29",       
			"30",
			"31",
			"32",
			"33",
			"34",
			"35",
			"36",
			"37",
			"38",
			"39"
			};



	/**
	 * Short titles, index-aligned with colors; the constructor replaces them with English titles
	 * for non-Spanish locales.
	 */
	public String[] fors = new String[]{
		"Paz",
		"Esperanza",
		"SIDA",
		"Cardiovascular",
		"Terrorismo",
		"Mujer",
		"Cat\u00e1strofes",
		"Ni\u00f1os",
		"Secuestros",
		"Donaci\u00f3n",  
		"Ambiente",
		"Depresi\u00f3n",    
		"Tabaco",
		"C\u00e1ncer",
		"Mental",		 
		"Diabetes",
		"Diversidad",
		"Escuela",		
		"Autismo",  
		"Homosexualidad",                       
		"Vejez", 
		"Hambre",
		"Justicia Social",    
		"Glaucoma",	
		"Ri\u00f1\u00f3n",
		"Tuberculosis",
		"S\u00edndrome de Down",
		"Trabajador",
		"Solidaridad mundial",
		"Animales",
		"Discapacitados",
		"Enfermedades raras",
		"Ictus",
		"Esclerosis M\u00faltiple",
		"Hong Kong",
		"Ebola",
		"Enfermedad de Huntington",
		"Alzeimer",
		"Fibromialgia",
	};

	/**
	 * Longer descriptions, index-aligned with colors and fors, and replaced the same way as fors
	 * outside Spanish locales.
	 */
	public String[] descriptions = new String[]{
		"Contra todas las guerras",                            
		"Los perdidos y los ausentes. No al suicidio",       
		"Lucha contra el SIDA",                                      
		"Cardivascular y hemofilia", 
		"Terrorismo. Control de armas",               
		"Contra la violencia contra la mujer",                               
		"Por el soporte a las zonas catastr\u00f3ficas",                           
		"Abuso infantil en todos los \u00f3rdenes",                     
		"Contra los secuestros", 
		"Por la donaci\u00f3n de \u00f3rganos",                                                   
		"Por el cuidado del medio ambiente",   
		"Contra las enfermedades depresivas",              
		"Contra la venta y consumo de tabaco",  
		"Contra todos los tipos de C\u00e1ncer",  
		"Contra las enfermedades mentales",   
		"Contra la Diabetes",  
		"Por la diversidad cultural",                                                              
		"Por la escuela p\u00fablica",
		"Problema individual, respuesta universal",
		"Amar no es un delito", 
		"Dignidad hasta el \u00faltimo d\u00eda",         
		"La verg\u00fcenza del hambre",                       
		"Convivencia pac\u00edfica y pr\u00f3spera",                                   
		"Prevenci\u00f3n de la ceguera",                  
		"Enfermedades del ri\u00f1\u00f3n",         
		"S\u00ed, es una epidemia mundial",    
		"Dignidad inherente al ser humano",
		"Derechos de los trabajadores",                                                 
		"Red mundial solidaria",                           
		"Contral el maltrato animal",  
		"Soporte a su dignidad",                 
		"La ley del mercado no anula el dolor",  
		"D\u00eda a d\u00eda contra el Ictus",                   
		"Sin causa ni cura",              
		"Manifestantes por la democracia",                                                          
		"Solidaridad africana",
		"Cari\u00f1o, comprensi\u00f3n e informaci\u00f3n",
		"El enfermo y su familia",
		"La lucha contra el dolor",
	};

	public Ribbons() {
		// Only the first two letters of the language are compared, so every language other than
		// "es" gets English fors and descriptions; drawables and colors stay the same in every
		// locale.
		if (!Locale.getDefault().getLanguage().substring(0,2).equals("es")) {
			// Use the English texts for non-Spanish locales
			this.fors = new String[] {
				"Peace",     
				"Hope",    
				"AIDS",			  
				"Cardiovascular", 
				"Terrorism",      
				"Woman",   
				"Catastrophes",    
				"Children",           
				"Kidnappings",      
				"Donation",      
				"Environment",    
				"Depression",   
				"Tobacco",
				"Cancer",		 
				"Mental",
				"Diabetes",
				"Diversidad",   
				"School",        
				"Autism",
				"Homosexuality",   
				"Old age",  
				"Hunger",   
				"Social Justice",   
				"Glaucoma",
				"Kidney",   
				"Tuberculosis",     
				"Down Syndrome",    
				"Worker",           
				"World Solidarity", 
				"Animals",          
				"Disabled People",  
				"Rare Disorders",   
				"Stroke",           
				"Multiple Sclerosis",
				"Hong Kong",
				"Ebola",
				"Huntington disease",
				"Alzheimer Disease", 
				"Fibromyalgia",
			};
			this.descriptions = new String[] {
				"Against all wars",
				"The lost and absent. No suicide",                                
				"Combating of AIDS",                                            
				"Cardivascular and hemophilia",                                  
				"Terrorism. Gun Control",                                      
				"Violence against women",                         
				"Aid to disaster areas",                                  
				"Child abuse at all levels",                                
				"Against kidnapping",                 
				"For organ donation",                                       
				"The environmental care",              
				"Against depressive illnesses",            
				"Against the sale and consumption of tobacco",       
				"Against all types of cancer",                
				"Mental disease control",                          
				"Against Diabetes",               
				"For cultural diversity",               
				"For public school",                         
				"Individual problem, universal answer",
				"Love is not a crime",               
				"Dignity until last day",                
				"The shame of hunger",                              
				"Peaceful and prosperous coexistence",          
				"Prevention of blindness",              
				"Kidney disease",            
				"Yes, it is a global epidemic",             
				"Inherent human dignity",                            
				"Workers rights",                                  
				"Global network of solidarity",                  
				"Against animal abuse",                             
				"Suppport fot heir dignity",      
				"Market law does not mitigate the pain",              
				"Every day against Stroke",                                      
				"Without cause & without cure",                              
				"Pro-democracy supporters",                     
				"African solidarity",
				"Love, support and information",
				"The patient and his family",		
				"The Fight Against Pain",
			};
		}
	}

	/**
	 * A code up to colors.length is looked up by its position in colors, e.g. "5" gives index 4
	 * and "black_ribbon"; a larger number such as "40" falls back to entry 0, and a non-numeric
	 * code throws NumberFormatException.
	 */
	public String DrawableByCod(String col) {
		return ((Integer.valueOf(col)<=this.colors.length)?
				this.drawables[Arrays.asList(this.colors).indexOf(col)]:
					this.drawables[0]);
	}

	/**
	 * Same lookup as DrawableByCod over fors, so the title returned follows the language chosen in
	 * the constructor.
	 */
	public String ForByCod(String col) {
		return ((Integer.valueOf(col)<=this.colors.length)?
				this.fors[Arrays.asList(this.colors).indexOf(col)]:
					this.fors[0]);
	}

	/**
	 * Same lookup again over descriptions, with the same fallback to entry 0 for codes above the
	 * table size.
	 */
	public String DescriptionByCod(String col) {
		return ((Integer.valueOf(col)<=this.colors.length)?
				this.descriptions[Arrays.asList(this.colors).indexOf(col)]:
					this.descriptions[0]);
	}
	
	// Return an ordered treemap with for a given country the number of votes per ribbon 
	public TreeMap<String, String> ordered_global_stats_by_code(String country) {

		// Returns null while no stats are loaded, so callers must check before iterating.
		if (SubApplication.global_stats != null) {
			HashMap<String, String> _global_stats_by_code = new HashMap<String, String>();
			// A fresh instance is used only for its colors, which are the same in every locale.
			Ribbons ribbons = new Ribbons();
			// SubApplication.global_stats=[ribbon_code=><k,v>]
			for (int cod=0; cod<ribbons.colors.length; cod++) {
				
				// Codes whose slot is null, meaning the server sent no data for them, are skipped.
				if (SubApplication.global_stats.get(Integer.valueOf(ribbons.colors[cod]))!=null) {
					HashMap<String, String> countries = SubApplication.global_stats.get(Integer.valueOf(ribbons.colors[cod]));
					
					int nvotes=0;
					for(Map.Entry<String, String> entry  : countries.entrySet()) { 
						// A null country sums every country, e.g. code 3 with {"ES":"4","FR":"2"}
						// gives "3" mapped to "6", while country "ES" gives "4"; each value must
						// parse as an integer.
						if ((country==null)||(entry.getKey().equals(country))) {
							nvotes += Integer.valueOf(entry.getValue());
						}
					}
					// Codes with no votes for the country are left out, so the result can be empty
					// but not null.
					if (nvotes>0) {
						_global_stats_by_code.put(ribbons.colors[cod], String.valueOf(nvotes));
					}
				}
			}
			// The comparator reads counts from this unsorted map, so it must already hold every
			// key before putAll sorts them.
			ValueComparator bvc =  new ValueComparator(_global_stats_by_code);
			TreeMap<String,String> sorted_map = new TreeMap<String,String>(bvc);
			sorted_map.putAll(_global_stats_by_code);
			return sorted_map;
		}
		else {
			return null;
		}
	}
	
	// Return an ordered treemap with for a given causecode the number of votes per country 
	public TreeMap<String, String> ordered_global_stats_by_country(String cod_ribbon) {

		if (SubApplication.global_stats != null) {
			HashMap<String, String> _global_stats_by_country = new HashMap<String, String>();
			Ribbons ribbons = new Ribbons();
			// SubApplication.global_stats=[ribbon_code=><k,v>]
			for (int cod=0; cod<ribbons.colors.length; cod++) {
				
				// A null cod_ribbon takes every code; otherwise only the matching code
				// contributes.
				if ((SubApplication.global_stats.get(Integer.valueOf(ribbons.colors[cod]))!=null)&&((cod_ribbon==null)||(cod_ribbon.equals(ribbons.colors[cod])))) {
					HashMap<String, String> countries = SubApplication.global_stats.get(Integer.valueOf(ribbons.colors[cod]));
					
					for(Map.Entry<String, String> entry  : countries.entrySet()) { 
						int nvotes = Integer.valueOf(entry.getValue());
						String country = entry.getKey();
						// Totals are summed per country across the chosen codes, e.g. code 3
						// {"ES":"4"} and code 5 {"ES":"1","FR":"2"} give ES "5" and FR "2"; unlike
						// the per-code ranking, countries with a zero total are kept.
						if (_global_stats_by_country.containsKey(country))
							nvotes += Integer.valueOf(_global_stats_by_country.get(country));
						_global_stats_by_country.put(country,String.valueOf(nvotes));
					}
											
				}
			}
			ValueComparator bvc =  new ValueComparator(_global_stats_by_country);
			TreeMap<String,String> sorted_map = new TreeMap<String,String>(bvc);
			sorted_map.putAll(_global_stats_by_country);
			return sorted_map;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Orders keys by the numeric count stored for them in base, highest count first.
	 */
	private class ValueComparator implements Comparator<String> {

	    Map<String, String> base;
	    public ValueComparator(Map<String, String> base) {
	        this.base = base;
	    }

	    // Note: this comparator imposes orderings that are inconsistent with equals.    
	    @Override
	    public int compare(String a, String b) {
			// Never returning 0 keeps keys with equal counts as separate entries instead of
			// merging them, and their relative order depends on insertion; both keys must exist in
			// base with numeric values.
			if (Integer.valueOf(base.get(a))>= Integer.valueOf(base.get(b))) {
					return -1;
			} else {
					return 1;
			} // retornando "return a-b" hacía que desapareciesen valores iguales
	    }
	}


}
