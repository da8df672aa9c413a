package hubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the weather service the lock screen's weather widget asks (its
 * data/2.5/find?units=metric&mode=xml&q=CITY), written from the widget's client code. The ThemeHub
 * replacement's process answers it under /data/2.5/find: the asked city is looked up, ignoring case,
 * in weather.txt of the data folder, a line a city "name, temperature in °C, humidity, description,
 * icon code", and answered as an item of city, temperature, humidity and weather; an unknown city
 * gets an empty list, with no city.
 */
class WeatherService {
	static final String PATH = "/data/2.5/find";

	static ThemeHubServer.Out find(File dataDir, String city) throws IOException {
		File f = new File(dataDir, "weather.txt");
		List<String> lines = f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
		StringBuilder sb = new StringBuilder("<cities><list>");
		for (String line : lines) {
			String[] v = line.trim().split("\\s*,\\s*");
			if (v.length == 5 && city != null && v[0].equalsIgnoreCase(city.trim())) {
				sb.append("<item><city name=\"").append(ThemeHubServer.esc(v[0])).append("\"/><temperature value=\"")
						.append(ThemeHubServer.esc(v[1])).append("\" unit=\"metric\"/><humidity value=\"").append(ThemeHubServer.esc(v[2]))
						.append("\" unit=\"%\"/><weather value=\"").append(ThemeHubServer.esc(v[3])).append("\" icon=\"")
						.append(ThemeHubServer.esc(v[4])).append("\"/></item>");
				break;
			}
		}
		return new ThemeHubServer.Out(sb.append("</list></cities>").toString());
	}
}
