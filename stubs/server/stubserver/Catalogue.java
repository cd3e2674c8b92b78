/*
 * Answers the catalogue requests of the stub server, turning the shared data file and the
 * account's current profile into response JSON. answer maps the method and path to a route key,
 * checks sign-in where a route needs it, works out kid mode once per request, and builds the
 * answer from product views (card, page, episode). Playable things are handled as a three-slot
 * array of product, season and episode, filled by content and episodes. Answers are built from
 * deep copies, but countQuery changes the data's popular_queries in place, so search counts last
 * as long as the server's data. Failures are thrown as StubServer.HttpError with their status;
 * null means the path is not a catalogue route.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.str;

/**
 * The catalogue half of the StartFilm stub server: featured slider, main rows, collections, genres, persons,
 * search and popular queries, product pages, favourites and continue-watching lists, stream and download options.
 * Everything is read from the data file's "products", "genres", "persons", "collections", "featured", "main",
 * "promo_banners", "popular_queries" and "search_groups", and from the account's current profile (favourites,
 * playback history, child flag) and subscriptions. Urls it hands out: product /mobile/{alias}, genre
 * /mobile/genre/{slug}, person /mobile/person/{alias}, streams /mobile/play/{content id}, next episode
 * /mobile/play_next/{episode id}, downloads /mobile/download/{content id} (files under /media/).
 * for_kids=true (or, where the request has no for_kids, a child current profile) keeps what is marked for_kids.
 */
final class Catalogue {
    /**
     * Number of popular queries returned.
     */
    private static final int POPULAR = 10;
    /**
     * Keys removed from a product to make a card; page adds its own versions of most of them back.
     */
    private static final String[] PAGE_ONLY = {"items", "similar", "directors", "cast", "additional_content", "download", "drm_id"};
    private final StubServer server;

    Catalogue(StubServer server) {
        this.server = server;
    }

    JsonElement answer(String method, String path, Map<String, String> query, JsonObject body, JsonObject account) {
        String[] parts = path.split("/");
        String id = parts.length == 4 ? parts[3] : null;
        // Worked out once for every route, even those that ignore it.
        boolean kids = kids(query, account);
        switch (method + " " + (id != null ? "/" + parts[1] + "/" + parts[2] + "/*" : path)) {
            case "GET /promo_banner":
                return list("promo_banners").deepCopy();
            case "GET /mobile/featured":
                // signedIn fails with 401 when there is no account and otherwise hands the account
                // on.
                return cards(signedIn(account), list("featured"), kids);
            case "GET /mobile/main":
                return main(signedIn(account), query, kids);
            case "GET /mobile/collections": {
                signedIn(account);
                JsonArray items = new JsonArray();
                for (JsonElement c : list("collections"))
                    if (visible(c.getAsJsonObject(), kids))
                        items.add(collection(c.getAsJsonObject()));
                return withItems(new JsonObject(), items);
            }
            case "GET /mobile/collection/*": {
                signedIn(account);
                JsonObject collection = must(find("collections", "alias", id), "Collection not found");
                // A collection stores product aliases; cards keeps only those found and visible in
                // kid mode.
                return withItems(collection(collection), cards(account, collection.getAsJsonArray("products"), kids));
            }
            case "GET /mobile/genres": {
                signedIn(account);
                JsonArray genres = new JsonArray();
                // A genre is listed only if at least one visible product has it, so kid mode drops
                // genres without kids' products.
                for (JsonElement g : list("genres"))
                    if (productsWhere("genres", str(g.getAsJsonObject(), "slug"), kids).size() > 0)
                        genres.add(genre(g.getAsJsonObject()));
                return genres;
            }
            case "GET /mobile/genre/*": {
                signedIn(account);
                JsonObject genre = genre(must(find("genres", "slug", id), "Genre not found"));
                // The genre's products are grouped by type like search results.
                return withItems(genre, ribbons(account, productsWhere("genres", id, kids)));
            }
            case "GET /mobile/person/*":
                signedIn(account);
                must(find("persons", "alias", id), "Person not found");
                // Directed films come first, then acted ones not already in the list, so a person
                // who both directed and acted in a film lists it once.
                List<JsonObject> films = productsWhere("directors", id, kids);
                for (JsonObject p : productsWhere("cast", id, kids))
                    if (!films.contains(p))
                        films.add(p);
                return cards(account, films);
            case "GET /popular_queries":
                return popularQueries(signedIn(account), kids);
            case "POST /mobile/search":
                return search(signedIn(account), query, kids);
            case "GET /profile/favorites/*": {
                // The profile comes from the path id, not from the current profile; favourites
                // hold product ids.
                JsonArray favorites = server.profileById(signedIn(account), id).getAsJsonArray("favorites");
                List<JsonObject> products = new ArrayList<>();
                for (int i = favorites.size() - 1; i >= 0; i--) { // the last added first
                    JsonObject product = find("products", "_id", favorites.get(i).getAsString());
                    // Favourite ids no longer among the products are skipped.
                    if (product != null)
                        products.add(product);
                }
                return cards(account, products);
            }
            case "GET /mobile/continue_watching":
                return continueWatching(signedIn(account));
            case "GET /mobile/play/*":
                signedIn(account);
                // A missing drm_enabled parses as false.
                return stream(account, must(content(id), "Content not found"), Boolean.parseBoolean(query.get("drm_enabled")));
            case "GET /mobile/play_next/*": {
                signedIn(account);
                JsonObject[] next = next(must(content(id), "Content not found"));
                // An empty array after the last episode, otherwise an array with just the next
                // episode.
                return next == null ? new JsonArray() : single(episode(next, account));
            }
            case "GET /mobile/download/*":
                signedIn(account);
                return download(account, must(content(id), "Content not found"));
            default:
                // Only GET /mobile/{alias} falls through to a product page; every other unknown
                // path gives null.
                if (!method.equals("GET") || parts.length != 3 || !parts[1].equals("mobile"))
                    return null;
                // A token that resolved to no account gives 401, while a request with no
                // auth_token at all gets the page with a null account.
                if (account == null && query.containsKey("auth_token")) // without a token: the product as anyone sees it
                    throw new StubServer.HttpError(401, "Unauthorized");
                return page(must(find("products", "alias", parts[2]), "Product not found"), account, kids);
        }
    }

    // product views: a card in every list, the page at the product url

    private JsonObject card(JsonObject product, JsonObject account) {
        // Works on a copy, so stripping page-only keys leaves the data untouched.
        JsonObject card = product.deepCopy();
        for (String key : PAGE_ONLY)
            card.remove(key);
        String alias = str(product, "alias");
        card.addProperty("url", "/mobile/" + alias);
        card.addProperty("web_url", server.data.get("web_site").getAsString() + "/" + alias);
        JsonArray genres = new JsonArray();
        // Genre slugs are replaced by small genre views with title, slug and url.
        for (JsonElement slug : product.getAsJsonArray("genres"))
            genres.add(genre(find("genres", "slug", slug.getAsString())));
        card.add("genres", genres);
        // A series card plays the episode to resume; a film plays itself.
        JsonObject[] start = series(product) ? resume(product, account) : new JsonObject[]{product, null, null};
        card.addProperty("playback_options", "/mobile/play/" + str(item(start), "_id"));
        // Only films get download_options on the card; episodes get theirs in episode.
        if (!series(product) && downloadable(start))
            card.addProperty("download_options", "/mobile/download/" + str(product, "_id"));
        return card;
    }

    private JsonObject page(JsonObject product, JsonObject account, boolean kids) {
        JsonObject page = card(product, account);
        page.add("additional_content", product.has("additional_content") ? product.get("additional_content").deepCopy() : new JsonArray());
        page.add("directors", persons(product.getAsJsonArray("directors")));
        page.add("cast", persons(product.getAsJsonArray("cast")));
        page.add("similar", cards(account, product.getAsJsonArray("similar"), kids));
        if (series(product)) {
            JsonArray seasons = new JsonArray();
            for (JsonElement s : product.getAsJsonArray("items")) {
                JsonObject season = s.getAsJsonObject().deepCopy();
                JsonArray episodes = new JsonArray();
                for (JsonElement e : s.getAsJsonObject().getAsJsonArray("items"))
                    episodes.add(episode(new JsonObject[]{product, s.getAsJsonObject(), e.getAsJsonObject()}, account));
                season.add("items", episodes);
                seasons.add(season);
            }
            page.add("items", seasons);
        }
        // Always false for an anonymous request; otherwise the current profile's favourites are
        // checked for the product id.
        page.addProperty("in_favoritelist", account != null
                && server.profile(account).getAsJsonArray("favorites").contains(new JsonPrimitive(str(product, "_id"))));
        return page;
    }

    /** An episode as the seasons list, continue watching and play next show it: c = {series, season, episode}. */
    private JsonObject episode(JsonObject[] c, JsonObject account) {
        JsonObject episode = c[2].deepCopy();
        String id = str(c[2], "_id");
        // The raw file name is dropped; download_options is added below only when the episode can
        // be downloaded.
        episode.remove("download");
        episode.addProperty("_cls", "Episode");
        episode.addProperty("season_title", str(c[1], "title"));
        // Episodes take their DRM flag from the series.
        episode.add("drm_encrypted", c[0].get("drm_encrypted"));
        episode.addProperty("playback_options", "/mobile/play/" + id);
        if (downloadable(c))
            episode.addProperty("download_options", "/mobile/download/" + id);
        // Progress comes from the current profile's saved position for this episode, 0 when there
        // is none.
        episode.addProperty("progress", progress(position(account, id), c[2]));
        return episode;
    }

    private JsonArray cards(JsonObject account, JsonArray aliases, boolean kids) {
        return cards(account, visibleProducts(aliases, kids));
    }

    private List<JsonObject> visibleProducts(JsonArray aliases, boolean kids) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement alias : aliases) {
            // Aliases that match no product are skipped silently, and the alias order is kept.
            JsonObject product = find("products", "alias", alias.getAsString());
            if (product != null && visible(product, kids))
                products.add(product);
        }
        return products;
    }

    private JsonArray cards(JsonObject account, List<JsonObject> products) {
        JsonArray cards = new JsonArray();
        for (JsonObject product : products)
            cards.add(card(product, account));
        return cards;
    }

    // lists

    /** Rows with their visible products, empty rows left out; limit/skip page the rows, products_limit/products_skip each row. */
    private JsonArray main(JsonObject account, Map<String, String> query, boolean kids) {
        List<JsonElement> rows = new ArrayList<>();
        for (JsonElement r : list("main")) {
            // The row is copied so that removing its products does not change the data file.
            JsonObject row = r.getAsJsonObject().deepCopy();
            // remove hands back the row's alias array, which is then filtered for kid mode.
            List<JsonObject> products = visibleProducts((JsonArray) row.remove("products"), kids);
            if (!products.isEmpty())
                rows.add(withItems(row, cards(account, slice(products, query, "products_"))));
        }
        JsonArray answer = new JsonArray();
        // Rows are paged after empty ones are dropped: with five non-empty rows, skip=1 and
        // limit=2 give the second and third.
        slice(rows, query, "").forEach(answer::add);
        return answer;
    }

    /** The part of a list that skip and limit (with this prefix) ask for; no limit, or 0, means all. */
    private static <T> List<T> slice(List<T> items, Map<String, String> query, String prefix) {
        // skip is clamped to 0 up to the list size: with 5 items skip=7 becomes 5 and the answer
        // is empty, while skip=4 and limit=3 give subList(4, 5).
        int skip = Math.min(items.size(), Math.max(0, number(query.get(prefix + "skip"))));
        int limit = number(query.get(prefix + "limit"));
        return items.subList(skip, limit > 0 ? Math.min(items.size(), skip + limit) : items.size());
    }

    /** Title search (case-insensitive substring); limit/skip page the matches, which come grouped by search_groups. */
    private JsonArray search(JsonObject account, Map<String, String> query, boolean kids) {
        // A missing query becomes "", which matches nothing because of the isEmpty check below.
        String text = String.valueOf(query.getOrDefault("query", "")).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement p : list("products"))
            if (!text.isEmpty() && visible(p.getAsJsonObject(), kids) && str(p.getAsJsonObject(), "title").toLowerCase(Locale.ROOT).contains(text))
                found.add(p.getAsJsonObject());
        // Paging happens before grouping, so one page can span several groups.
        found = slice(found, query, "");
        // Only the first page of a search that found something counts, so paging through results
        // does not inflate the count; the trimmed, lower-cased text is counted.
        if (!found.isEmpty() && number(query.get("skip")) <= 0)
            countQuery(text, kids);
        return ribbons(account, found);
    }

    /** Products grouped by type (search_groups), empty groups left out: [{title, items}]. */
    private JsonArray ribbons(JsonObject account, List<JsonObject> products) {
        JsonArray ribbons = new JsonArray();
        for (JsonElement g : list("search_groups")) {
            List<JsonObject> ofType = new ArrayList<>();
            for (JsonObject p : products)
                if (str(p, "_cls").equals(str(g.getAsJsonObject(), "_cls")))
                    ofType.add(p);
            if (!ofType.isEmpty()) {
                JsonObject ribbon = new JsonObject();
                ribbon.add("title", g.getAsJsonObject().get("title"));
                ribbons.add(withItems(ribbon, cards(account, ofType)));
            }
        }
        return ribbons;
    }

    /** The ten most counted queries first; a search that finds something (its first page) counts its query. */
    private JsonObject popularQueries(JsonObject account, boolean kids) {
        List<JsonObject> queries = new ArrayList<>();
        for (JsonElement q : list("popular_queries"))
            if (visible(q.getAsJsonObject(), kids))
                queries.add(q.getAsJsonObject());
        // Highest count first; List.sort is stable, so equal counts keep their order in the data.
        queries.sort((a, b) -> Long.compare(b.get("count").getAsLong(), a.get("count").getAsLong()));
        JsonArray texts = new JsonArray();
        for (JsonObject q : queries.subList(0, Math.min(POPULAR, queries.size())))
            texts.add(q.get("query"));
        JsonObject answer = new JsonObject();
        answer.add("popular_queries", texts);
        return answer;
    }

    private void countQuery(String text, boolean kids) {
        for (JsonElement q : list("popular_queries")) {
            JsonObject entry = q.getAsJsonObject();
            // visible(entry, true) holds only for entries marked for_kids, so kid and adult counts
            // for the same text are kept apart.
            if (text.equals(str(entry, "query")) && kids == visible(entry, true)) {
                // Changes the shared data in place, so the new count shows in later
                // popular_queries answers.
                entry.addProperty("count", entry.get("count").getAsLong() + 1);
                return;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("query", text);
        entry.addProperty("count", 1);
        // A new entry is marked for_kids with the mode it was searched in, so it is listed only in
        // that mode.
        entry.addProperty("for_kids", kids);
        list("popular_queries").add(entry);
    }

    /** The current profile's playback history, newest first: films as cards, episodes with their series' url and alias. */
    private JsonObject continueWatching(JsonObject account) {
        JsonObject history = server.profile(account).getAsJsonObject("history");
        List<String> ids = new ArrayList<>(history.keySet());
        // Sorted by each history entry's time, largest first.
        ids.sort((a, b) -> Long.compare(history.getAsJsonObject(b).get("time").getAsLong(), history.getAsJsonObject(a).get("time").getAsLong()));
        JsonArray items = new JsonArray();
        for (String id : ids) {
            JsonObject[] c = content(id);
            if (c == null)
                continue;
            JsonObject item;
            // No episode slot: the entry is a product, shown as its card with progress.
            if (c[2] == null) {
                item = card(c[0], account);
                item.addProperty("progress", progress(position(account, id), c[0]));
            } else {
                item = episode(c, account);
                // Episodes also carry their series' alias, url and id, and the episode's packshot
                // as thumbnail, so the client can open the series.
                item.add("alias", c[0].get("alias"));
                item.addProperty("url", "/mobile/" + str(c[0], "alias"));
                item.add("product_id", c[0].get("_id"));
                JsonObject thumbnail = new JsonObject();
                thumbnail.add("image_15x", c[2].getAsJsonObject("packshot").get("image_15x"));
                item.add("thumbnail", thumbnail);
            }
            // The raw saved position is added next to the percentage.
            item.addProperty("position", position(account, id));
            items.add(item);
        }
        return withItems(new JsonObject(), items);
    }

    // playback and downloads: a premium product needs an active subscription, a free one always plays

    private JsonObject stream(JsonObject account, JsonObject[] c, boolean drmEnabled) {
        JsonObject stream = contentHeader(c);
        // DRM applies only when the content is encrypted and the client asked for it.
        boolean drm = c[0].get("drm_encrypted").getAsBoolean() && drmEnabled;
        // Gson stores a null as JSON null, so drm_id is always present, null without DRM.
        stream.add("drm_id", drm ? c[0].get("drm_id") : null);
        JsonArray playlists = new JsonArray();
        // Without access the playlists stay empty and upgrade_options lists the subscriptions
        // instead.
        if (allowed(c, account)) {
            // Stream paths are built from the uid, not the _id.
            String base = "/stream/" + str(item(c), "uid");
            JsonObject sources = new JsonObject();
            sources.addProperty("hls", base + "/index.m3u8");
            sources.addProperty("dash", base + "/manifest.mpd");
            JsonObject source = new JsonObject();
            source.add("_id", item(c).get("_id"));
            source.add("sources", sources);
            JsonObject playlist = new JsonObject();
            playlist.add("title", stream.get("title"));
            playlist.add("items", single(source));
            playlists.add(playlist);
        }
        stream.add("playlists", playlists);
        stream.add("upgrade_options", upgradeOptions(c, account));
        // play_next is added only when an episode follows.
        if (next(c) != null)
            stream.addProperty("play_next", "/mobile/play_next/" + str(item(c), "_id"));
        return stream;
    }

    private JsonObject download(JsonObject account, JsonObject[] c) {
        if (!downloadable(c))
            throw new StubServer.HttpError(404, "Content is not downloadable");
        JsonObject answer = contentHeader(c);
        JsonArray downloads = new JsonArray();
        if (allowed(c, account)) {
            String name = str(item(c), "download");
            JsonObject file = new JsonObject();
            file.addProperty("url", server.url() + "/media/" + name);
            // The size is the UTF-8 byte count of the media entry's text, e.g. "abc" is 3 bytes
            // while each Cyrillic letter counts 2.
            file.addProperty("size", server.data.getAsJsonObject("media").get(name).getAsString().getBytes(StandardCharsets.UTF_8).length);
            downloads.add(file);
        }
        answer.add("downloads", downloads);
        answer.add("upgrade_options", upgradeOptions(c, account));
        return answer;
    }

    private JsonObject contentHeader(JsonObject[] c) {
        // A series itself cannot play or download, only its episodes.
        if (series(c[0]) && c[2] == null)
            throw new StubServer.HttpError(404, "A series plays by its episodes");
        JsonObject header = new JsonObject();
        header.add("_id", item(c).get("_id"));
        header.add("uid", item(c).get("uid"));
        header.addProperty("_cls", c[2] != null ? "Episode" : str(c[0], "_cls"));
        header.add("title", item(c).get("title"));
        header.add("drm_encrypted", c[0].get("drm_encrypted"));
        return header;
    }

    private boolean allowed(JsonObject[] c, JsonObject account) {
        // Free content always plays; premium content depends on server.subscribed.
        return !c[0].get("premium").getAsBoolean() || server.subscribed(account);
    }

    private JsonArray upgradeOptions(JsonObject[] c, JsonObject account) {
        JsonArray options = new JsonArray();
        // Empty when the content is allowed; otherwise every billing subscription with its store
        // id and title.
        if (!allowed(c, account))
            for (JsonElement s : list("billing_subscriptions")) {
                JsonObject option = new JsonObject();
                option.add("googleplay_id", s.getAsJsonObject().get("googleplay_id"));
                option.add("title", s.getAsJsonObject().get("title"));
                options.add(option);
            }
        return options;
    }

    /** A film, a season or an episode can be downloaded only if each level allows it and the file is in "media". */
    private boolean downloadable(JsonObject[] c) {
        // Any level marked downloadable false blocks everything under it, e.g. a season set to
        // false blocks all its episodes; a missing flag allows.
        for (JsonObject level : c)
            if (level != null && level.has("downloadable") && !level.get("downloadable").getAsBoolean())
                return false;
        // The item must also name a download file that exists in media.
        String name = str(item(c), "download");
        return name != null && server.data.getAsJsonObject("media").has(name);
    }

    // content lookup: c = {product, season, episode}; a film or series has no season and episode

    private JsonObject[] content(String id) {
        // Products are matched before their episodes, and the first match in data order wins.
        for (JsonElement p : list("products")) {
            JsonObject product = p.getAsJsonObject();
            if (id.equals(str(product, "_id")))
                return new JsonObject[]{product, null, null};
            for (JsonObject[] c : episodes(product))
                if (id.equals(str(c[2], "_id")))
                    return c;
        }
        return null;
    }

    private List<JsonObject[]> episodes(JsonObject product) {
        List<JsonObject[]> episodes = new ArrayList<>();
        if (series(product))
            for (JsonElement s : product.getAsJsonArray("items"))
                for (JsonElement e : s.getAsJsonObject().getAsJsonArray("items"))
                    episodes.add(new JsonObject[]{product, s.getAsJsonObject(), e.getAsJsonObject()});
        return episodes;
    }

    /** The episode after this one, across seasons; null after the last one or for a film. */
    private JsonObject[] next(JsonObject[] c) {
        List<JsonObject[]> episodes = episodes(c[0]);
        // Episodes are flattened across seasons, so the last episode of one season is followed by
        // the first of the next. The loop stops one short, so the final episode gives null, as
        // does a film, which has no episodes. Matching is by identity, which works because c comes
        // from the same data objects.
        for (int i = 0; i + 1 < episodes.size(); i++)
            if (episodes.get(i)[2] == c[2])
                return episodes.get(i + 1);
        return null;
    }

    /** Where a series starts playing: the episode watched last by the current profile, else the first. */
    private JsonObject[] resume(JsonObject series, JsonObject account) {
        JsonObject[] last = null;
        long lastTime = Long.MIN_VALUE;
        for (JsonObject[] c : episodes(series)) {
            JsonObject seen = account == null ? null : server.profile(account).getAsJsonObject("history").getAsJsonObject(str(c[2], "_id"));
            // The first episode is taken first, then replaced by any episode seen later: e1
            // unseen, e2 at time 100 and e3 at 50 give e2; with no account or no history the first
            // episode stays.
            if (last == null || seen != null && seen.get("time").getAsLong() > lastTime) {
                last = c;
                lastTime = seen != null ? seen.get("time").getAsLong() : lastTime;
            }
        }
        // A series without episodes falls back to the series itself.
        return last != null ? last : new JsonObject[]{series, null, null};
    }

    private static JsonObject item(JsonObject[] c) {
        return c[2] != null ? c[2] : c[0];
    }

    private static boolean series(JsonObject product) {
        return "Product.Series".equals(str(product, "_cls"));
    }

    private long position(JsonObject account, String contentId) {
        JsonObject seen = account == null ? null : server.profile(account).getAsJsonObject("history").getAsJsonObject(contentId);
        // 0 for an anonymous request, for content not in the history, or for a missing or null
        // position.
        return seen == null || seen.get("position") == null || seen.get("position").isJsonNull() ? 0 : seen.get("position").getAsLong();
    }

    /** Percent of the duration (both in milliseconds). */
    private static int progress(long position, JsonObject item) {
        long duration = item.has("duration") ? item.get("duration").getAsLong() : 0;
        // Clamped to 0..100: position 30000 with duration 120000 gives 25, and no duration gives
        // 0.
        return duration > 0 ? (int) Math.min(100, Math.max(0, position * 100 / duration)) : 0;
    }

    // small views and helpers

    private JsonObject collection(JsonObject collection) {
        JsonObject view = collection.deepCopy();
        view.remove("products");
        view.addProperty("url", "/mobile/collection/" + str(collection, "alias"));
        return view;
    }

    private static JsonObject genre(JsonObject genre) {
        JsonObject view = new JsonObject();
        view.add("title", genre.get("title"));
        view.add("slug", genre.get("slug"));
        view.addProperty("url", "/mobile/genre/" + str(genre, "slug"));
        return view;
    }

    private JsonArray persons(JsonArray aliases) {
        JsonArray persons = new JsonArray();
        for (JsonElement alias : aliases) {
            JsonObject person = find("persons", "alias", alias.getAsString());
            JsonObject view = new JsonObject();
            view.add("name", person.get("name"));
            // Each person view carries the name from the persons list plus the alias and its page
            // url.
            view.addProperty("url", "/mobile/person/" + alias.getAsString());
            view.add("alias", alias);
            persons.add(view);
        }
        return persons;
    }

    /** Visible products whose array field (genres, directors, cast) holds this value. */
    private List<JsonObject> productsWhere(String field, String value, boolean kids) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement p : list("products"))
            if (visible(p.getAsJsonObject(), kids) && p.getAsJsonObject().getAsJsonArray(field).contains(new JsonPrimitive(value)))
                products.add(p.getAsJsonObject());
        return products;
    }

    /** Kid mode: for_kids=true in the request or, without the parameter, a child current profile. */
    private boolean kids(Map<String, String> query, JsonObject account) {
        // An explicit for_kids wins, so for_kids=false shows everything even for a child profile.
        if (query.containsKey("for_kids"))
            return Boolean.parseBoolean(query.get("for_kids"));
        JsonElement child = account == null ? null : server.profile(account).get("child");
        // Only a JSON boolean true on the current profile turns kid mode on.
        return child != null && child.isJsonPrimitive() && child.getAsBoolean();
    }

    private static boolean visible(JsonObject object, boolean kids) {
        // Outside kid mode everything is visible; in kid mode only objects marked for_kids true
        // are.
        return !kids || object.has("for_kids") && object.get("for_kids").getAsBoolean();
    }

    private JsonArray list(String key) {
        // The live array from the data, not a copy.
        return server.data.getAsJsonArray(key);
    }

    private JsonObject find(String key, String field, String value) {
        // Returns the first entry whose field equals the value, or null when none does.
        for (JsonElement e : list(key))
            if (value.equals(str(e.getAsJsonObject(), field)))
                return e.getAsJsonObject();
        return null;
    }

    private static <T> T must(T found, String message) {
        if (found == null)
            throw new StubServer.HttpError(404, message);
        return found;
    }

    private static JsonObject signedIn(JsonObject account) {
        if (account == null)
            throw new StubServer.HttpError(401, "Unauthorized");
        return account;
    }

    private static JsonObject withItems(JsonObject object, JsonArray items) {
        object.add("items", items);
        return object;
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static int number(String text) {
        try {
            // A missing parameter counts as 0 and surrounding spaces are ignored, so " 5 " gives
            // 5; anything else non-numeric fails with 400.
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new StubServer.HttpError(400, "Not a number: " + text);
        }
    }
}
