/*
 * Serves the app's endpoints over HTTP from memory: handle collects form fields from the body and
 * the query, answer dispatches on the path under the object's lock, and each answer goes out as
 * JSON, or as an HTML page for the activation and terms pages. Register, activation, login,
 * password reset and the two social sign-ins need no key; every other endpoint finds its caller
 * through the authorization field, which must hold an account's apiKey. The ranking list is the
 * shared core: rank is the list position, new accounts join at the bottom, moveUp reorders the
 * list and update reads windows of it. Call start after construction; stop shuts the listener at
 * once.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's own server, which can't be had here: every endpoint of
 * com.syririo.app.API, answering form posts with JSON (code, error, message and the endpoint's
 * fields). It keeps accounts, keys, ranks, coins, follows and avatars in memory. Mails that the
 * real server would send (activation links, new passwords) go to {@link #outbox} and its log.
 * Listens on 127.0.0.1 at the port of the app's api_base_url setting; run it alone with its main.
 */
public class ApiServer {
    /**
     * The success code: reply sets error to false only for this value, and refusals use 601 to
     * 605, whose meaning differs by endpoint.
     */
    public static final int OK = 600;
    /** Coins of the four packs, their prices and the Play SKUs they are sold as, by offer id. */
    static final int[] PACK_COINS = {100, 550, 1200, 2500};
    /**
     * Prices in the same offer-id order as PACK_COINS; update pairs both arrays by index, so they
     * must keep the same length.
     */
    static final double[] PACK_COSTS = {0.99, 4.99, 9.99, 19.99};
    /**
     * A purchase is accepted only when its sku equals the entry at its offer id, e.g. offer 2
     * needs "buy_third" and credits 1200 coins.
     */
    static final List<String> PACK_SKUS = Arrays.asList("buy_first", "buy_second", "buy_third", "buy_fourth");
    /** Coins for the daily bonus and for a share on Facebook, Twitter and other apps. */
    static final int DAILY_BONUS = 50;
    /**
     * Indexed by the sharedOn value, so networks 0 and 1 pay 30 coins and network 2 pays 10; any
     * other index is refused.
     */
    static final int[] SHARE_REWARDS = {30, 30, 10};

    /** How many users one account may follow. */
    public int followLimit = 20;
    /**
     * Every mail the server sends, oldest first, in the same "Mail to <address>: <text>" form that
     * mail prints; nothing here clears it.
     */
    public final List<String> outbox = new ArrayList<>();

    private final HttpServer http;
    /**
     * Used in the activation links that register mails.
     */
    private final int port;
    private final Gson gson = new Gson();
    /** Accounts in rank order: rank is the index plus one. */
    private final List<Account> ranking = new ArrayList<>();
    /**
     * Avatar text by id; entries are only ever added, so storeAvatar's ids stay unique and an old
     * avatar stays readable after a new upload or a deleted account.
     */
    private final Map<Integer, String> avatars = new HashMap<>();
    /**
     * Purchase tokens already paid out; a token counts once across all accounts.
     */
    private final Set<String> creditedTokens = new HashSet<>();
    /**
     * Activation token to its pending account; activate removes the token, so each link works
     * once.
     */
    private final Map<String, Account> activations = new HashMap<>();
    /**
     * Only grows, so the id of a deleted account is never given again.
     */
    private int nextId = 1;

    static class Account {
        int id;
        /**
         * Stays empty for accounts made by Google or Facebook sign-in; login, resetPassword and
         * changePassword rely on that to tell them from password accounts.
         */
        String username = "";
        String email;
        String password;
        String googleId;
        String facebookId;
        String deviceId;
        /**
         * Set by the activation link for registered accounts and at creation for social ones;
         * login refuses inactive accounts with 603.
         */
        boolean active;
        String apiKey = UUID.randomUUID().toString();
        String displayedName;
        double wallet;
        int coins;
        String referralCode;
        /**
         * Displayed name of the referrer, copied when set; empty means none, and setReferee allows
         * a change only then.
         */
        String referee = "";
        int referredUsers;
        /**
         * -1 until an avatar is stored; storeAvatar ids start at 1.
         */
        int avatarId = -1;
        String language = "en";
        /**
         * Server date of the last daily bonus; null before the first, which never equals today's
         * date.
         */
        LocalDate bonusDay;
        /**
         * Network index to the date of its last credited share, so each network pays once a day.
         */
        final Map<Integer, LocalDate> sharedDays = new HashMap<>();
        final Set<Integer> following = new HashSet<>();
    }

    public ApiServer(int port) throws IOException {
        this.port = port;
        // Binds to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The root context takes every path; handle and answer tell the endpoints apart.
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the port, else 8765; a non-numeric argument makes parseInt throw
        // before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ApiServer(port).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so /login becomes "login" and the root becomes the empty path.
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String query = exchange.getRequestURI().getRawQuery();
        // Query fields go in after body fields, so a name in both takes the query's value;
        // activate gets its token this way.
        if (query != null)
            form.putAll(parseForm(query));
        Object reply;
        // All state sits in shared collections, so answers run one at a time under this lock; only
        // encoding and sending run outside it.
        synchronized (this) {
            reply = answer(path, form);
        }
        byte[] body = (reply instanceof String ? (String) reply : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/html; charset=utf-8" : "application/json");
        // Only a null answer becomes a 404; every other answer, refusals included, is a 200 with
        // the outcome in its code field.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Example: "a=1&b&=2&c=x+y" gives a=1 and c="x y"; pairs with no '=' or no name are
        // dropped, and a repeated name keeps its last value.
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        // LinkedHashMap keeps code, error and message first in the JSON, in this order.
        reply.put("code", code);
        reply.put("error", code != OK);
        reply.put("message", message);
        return reply;
    }

    private static Map<String, Object> loggedIn(Account account) {
        Map<String, Object> reply = reply(OK, "Logged in");
        reply.put("apiKey", account.apiKey);
        reply.put("userId", account.id);
        reply.put("language", account.language);
        return reply;
    }

    private void mail(String to, String text) {
        String mail = "Mail to " + to + ": " + text;
        outbox.add(mail);
        System.out.println("[stand-in server] " + mail);
    }

    private Account byKey(String apiKey) {
        // A missing authorization is null and never equals a key, so it finds no account.
        for (Account account : ranking)
            if (account.apiKey.equals(apiKey))
                return account;
        return null;
    }

    private Account find(String field, String value) {
        // Null or empty values find nothing, so the empty usernames of social accounts never
        // match.
        if (value == null || value.isEmpty())
            return null;
        for (Account account : ranking) {
            // The field name picks the value to compare; any name not listed compares deviceId.
            String own = field.equals("username") ? account.username : field.equals("email") ? account.email
                    : field.equals("googleId") ? account.googleId : field.equals("facebookId") ? account.facebookId
                    : field.equals("referralCode") ? account.referralCode : account.deviceId;
            // Case-insensitive, so "Alice" and "alice" are the same username; an account whose
            // value is null never matches.
            if (value.equalsIgnoreCase(own))
                return account;
        }
        return null;
    }

    private static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Adds an account at the bottom of the ranking. */
    private Account addAccount(String email, String displayedName, String deviceId) {
        Account account = new Account();
        account.id = nextId++;
        account.email = email;
        account.displayedName = displayedName;
        account.deviceId = deviceId;
        // Built from the unique id, so codes are unique too: id 1 gets "R1001", id 42 gets
        // "R1042".
        account.referralCode = "R" + (1000 + account.id);
        // Appended last, so a new account takes the bottom rank.
        ranking.add(account);
        return account;
    }

    private Object answer(String path, Map<String, String> form) {
        // Paths in this switch need no key; all others fall through to the key lookup below.
        switch (path) {
            case "register":
                return register(form.get("username"), form.get("email"), form.get("password"), form.get("deviceId"));
            case "activate": {
                // remove both looks up and spends the token, so visiting the same link again gets
                // the not-valid page.
                Account account = activations.remove(form.get("token"));
                if (account == null)
                    return "<p>This activation link is not valid.</p>";
                account.active = true;
                return "<p>Your account is active: log in from the app.</p>";
            }
            case "terms":
                return "<h1>Terms and conditions</h1><p>Play fair: one account a person and a device.</p>";
            case "login": {
                Account account = find("username", form.get("username"));
                // The username matches case-insensitively and the password exactly; either mistake
                // gives the same 602.
                if (account == null || !account.password.equals(form.get("password")))
                    return reply(602, "Wrong username or password");
                // The password is checked first, so only someone who knows it learns that the
                // account is inactive.
                return account.active ? loggedIn(account) : reply(603, "Account not activated");
            }
            case "resetPassword": {
                Account account = find("email", form.get("email"));
                // An empty username marks a social account, which has no password to reset.
                if (account == null || account.username.isEmpty())
                    return reply(601, "No account with a password has this email");
                account.password = UUID.randomUUID().toString().substring(0, 8);
                mail(account.email, "your new password is " + account.password);
                return reply(OK, "Password sent");
            }
            case "googleLogin":
                return socialLogin("googleId", form.get("googleId"), form);
            case "facebookLogin":
                return socialLogin("facebookId", form.get("facebookId"), form);
        }
        Account me = byKey(form.get("authorization"));
        if (me == null)
            return path.isEmpty() ? null : reply(605, "Not logged in");
        switch (path) {
            case "updateOptimized":
                return update(me);
            case "collectBonus":
                if (LocalDate.now().equals(me.bonusDay))
                    return reply(601, "Bonus already collected today");
                me.bonusDay = LocalDate.now();
                me.coins += DAILY_BONUS;
                return reply(OK, "Bonus collected");
            case "rank":
                return moveUp(me, Integer.parseInt(form.get("positions")));
            case "deleteAccount":
                // Accounts below the deleted one each move up one rank; its avatar and credited
                // tokens stay stored.
                ranking.remove(me);
                // Removes the deleted id from every follow set, freeing those slots under
                // followLimit.
                for (Account account : ranking)
                    account.following.remove(me.id);
                return reply(OK, "Account deleted");
            case "changeDisplayedName": {
                String name = form.get("displayedName");
                if (name == null || name.length() < 5 || name.length() > 20)
                    return reply(602, "The displayed name must have 5 to 20 characters");
                me.displayedName = name;
                return reply(OK, "Displayed name changed");
            }
            case "changeEmail": {
                String email = form.get("email");
                if (!isValidEmail(email))
                    return reply(602, "Not a valid email");
                Account owner = find("email", email);
                // Keeping the caller's own email is allowed; only another owner, matched
                // case-insensitively, blocks it.
                if (owner != null && owner != me)
                    return reply(601, "Email already taken");
                me.email = email;
                return reply(OK, "Email changed");
            }
            case "changePassword": {
                String password = form.get("password");
                // Social accounts are refused: login finds accounts by username, so a password
                // could not be used for them.
                if (me.username.isEmpty() || password == null || password.isEmpty())
                    return reply(602, "No password can be set");
                me.password = password;
                return reply(OK, "Password changed");
            }
            case "shared": {
                int network = Integer.parseInt(form.get("sharedOn"));
                if (network < 0 || network >= SHARE_REWARDS.length)
                    return reply(602, "Unknown network");
                // Each network keeps its own day, so sharing on all three in one day pays 30 + 30
                // + 10 = 70 coins.
                if (LocalDate.now().equals(me.sharedDays.get(network)))
                    return reply(601, "Already credited today");
                me.sharedDays.put(network, LocalDate.now());
                me.coins += SHARE_REWARDS[network];
                return reply(OK, "Share credited");
            }
            case "followUser": {
                int followedId = Integer.parseInt(form.get("followedUserId"));
                // Any follow value but "true", case ignored, unfollows; unfollowing checks no user
                // and always answers OK.
                if (!Boolean.parseBoolean(form.get("follow"))) {
                    me.following.remove(followedId);
                    return reply(OK, "Unfollowed");
                }
                if (followedId == me.id || byId(followedId) == null)
                    return reply(602, "No such user");
                // Refollowing an account already followed doesn't meet the limit, so the set holds
                // at most followLimit ids.
                if (!me.following.contains(followedId) && me.following.size() >= followLimit)
                    return reply(601, "Follow limit reached");
                me.following.add(followedId);
                return reply(OK, "Followed");
            }
            case "getMatchingUsers": {
                // A missing typedName becomes "", which every name contains, so all accounts are
                // listed, the caller included, in rank order.
                String typed = form.getOrDefault("typedName", "").toLowerCase();
                List<Map<String, Object>> users = new ArrayList<>();
                for (Account account : ranking)
                    if (account.displayedName.toLowerCase().contains(typed))
                        users.add(user(me, account));
                Map<String, Object> reply = reply(OK, "Users found");
                reply.put("users", users);
                return reply;
            }
            case "boughtCoins":
                return boughtCoins(me, Integer.parseInt(form.get("offerId")), form.get("sku"), form.get("purchaseToken"));
            case "changeLanguage": {
                String language = form.get("language");
                if (!Arrays.asList("en", "fr", "ru").contains(language))
                    return reply(602, "Unknown language");
                me.language = language;
                return reply(OK, "Language changed");
            }
            case "setReferee": {
                // Codes match case-insensitively, so "r1001" finds the account with "R1001".
                Account referrer = find("referralCode", form.get("referralCode"));
                if (referrer == null)
                    return reply(601, "Referral code not found");
                if (referrer == me || !me.referee.isEmpty())
                    return reply(602, "Referee can't be set");
                // Copies the name as it is now; a later change of the referrer's displayed name
                // doesn't reach it.
                me.referee = referrer.displayedName;
                referrer.referredUsers++;
                return reply(OK, "Referee set");
            }
            case "uploadAvatar": {
                String avatar = form.get("avatar");
                if (avatar == null || avatar.isEmpty())
                    return reply(602, "No avatar");
                // Each upload gets a new id, and the previous avatar stays in the map.
                me.avatarId = storeAvatar(avatar);
                Map<String, Object> reply = reply(OK, "Avatar stored");
                reply.put("avatarId", me.avatarId);
                return reply;
            }
            case "getAvatar": {
                String avatar = avatars.get(Integer.parseInt(form.get("id")));
                if (avatar == null)
                    return reply(601, "No such avatar");
                Map<String, Object> reply = reply(OK, "Avatar");
                reply.put("avatar", avatar);
                return reply;
            }
        }
        // A logged-in caller on an unknown path gets null, hence a 404.
        return null;
    }

    private int storeAvatar(String avatar) {
        // Ids run 1, 2, 3 and on, since nothing is removed from the map.
        int avatarId = avatars.size() + 1;
        avatars.put(avatarId, avatar);
        return avatarId;
    }

    private Account byId(int id) {
        for (Account account : ranking)
            if (account.id == id)
                return account;
        return null;
    }

    private Object register(String username, String email, String password, String deviceId) {
        // Checks run in this order and the first failure answers: device 604, username 601 or 602,
        // email 601 or 603, password 601.
        if (find("deviceId", deviceId) != null)
            return reply(604, "This device already has an account");
        // Letters and digits in groups joined by single '.', '_' or '-', 5 to 20 characters:
        // "john.doe" passes, "john..doe", "_john" and "abc" fail.
        if (username == null || !username.matches("^[A-Za-z0-9]+(?:[._-][A-Za-z0-9]+)*$") || username.length() < 5 || username.length() > 20)
            return reply(601, "Not a valid username");
        if (find("username", username) != null)
            return reply(602, "Username already taken");
        if (!isValidEmail(email))
            return reply(601, "Not a valid email");
        if (find("email", email) != null)
            return reply(603, "Email already taken");
        if (password == null || password.isEmpty())
            return reply(601, "Enter a password");
        // The username is also the first displayed name; the account joins the ranking now but
        // stays inactive until its link is visited.
        Account account = addAccount(email, username, deviceId);
        account.username = username;
        account.password = password;
        String token = UUID.randomUUID().toString();
        activations.put(token, account);
        mail(email, "activate your account: http://127.0.0.1:" + port + "/activate?token=" + token);
        return reply(OK, "Account made; activation mail sent");
    }

    /**
     * Google and Facebook sign-in: 600 for the account of that id, 602 for a new one, 604 when
     * the email or the device belongs to an account made another way.
     */
    private Object socialLogin(String idField, String socialId, Map<String, String> form) {
        String email = form.get("email");
        // An id and a valid email are needed even when that id already has an account.
        if (socialId == null || socialId.isEmpty() || !isValidEmail(email))
            return reply(601, "The sign-in gave no id or no valid email");
        Account account = find(idField, socialId);
        // A known id signs in without comparing the email or device sent.
        if (account != null)
            return loggedIn(account);
        // A new sign-in can't take an email or device already in use, however that account was
        // made.
        if (find("email", email) != null || find("deviceId", form.get("deviceId")) != null)
            return reply(604, "Already registered another way");
        String name = email.substring(0, email.indexOf('@'));
        account = addAccount(email, name.length() > 20 ? name.substring(0, 20) : name, form.get("deviceId"));
        account.active = true;
        if (idField.equals("googleId"))
            account.googleId = socialId;
        else
            account.facebookId = socialId;
        String avatar = form.get("avatar");
        if (avatar != null && !avatar.isEmpty())
            account.avatarId = storeAvatar(avatar);
        Map<String, Object> reply = loggedIn(account);
        // Only the code changes; error stays false, as loggedIn set it for 600.
        reply.put("code", 602);
        return reply;
    }

    /**
     * Moves the account up by positions places for positions * lastRank / rank coins; the
     * accounts passed shift down.
     */
    private Object moveUp(Account me, int positions) {
        // byKey found the caller in ranking, so rank lies between 1 and the number of accounts.
        int rank = ranking.indexOf(me) + 1;
        // Rank 1 can't move at all; rank 5 can move 1 to 4 places.
        if (positions < 1 || positions > rank - 1)
            return reply(602, "Can't move up " + positions + " places");
        // Integer division after the product: 10 accounts, rank 5 and 2 places cost 2 * 10 / 5 = 4
        // coins; the same climb from a lower rank costs less.
        int cost = positions * ranking.size() / rank;
        if (me.coins < cost)
            return reply(601, "Insufficient coins");
        me.coins -= cost;
        ranking.remove(me);
        // Removal leaves the indexes above the old place unchanged, so index rank - 1 - positions
        // is the new place: 2 in the example, rank 3, and ranks 3 and 4 become 4 and 5.
        ranking.add(rank - 1 - positions, me);
        return reply(OK, "Moved up");
    }

    private Object boughtCoins(Account me, int offerId, String sku, String purchaseToken) {
        // The SKU must belong to the offer id sent, so a cheaper SKU can't claim a larger pack.
        if (purchaseToken == null || purchaseToken.isEmpty() || offerId < 0 || offerId >= PACK_SKUS.size()
                || !PACK_SKUS.get(offerId).equals(sku))
            return reply(601, "Purchase not verified");
        // add gives false for a token already present; this runs after the checks above, so a
        // refused purchase doesn't spend its token.
        if (!creditedTokens.add(purchaseToken))
            return reply(602, "Purchase already credited");
        me.coins += PACK_COINS[offerId];
        return reply(OK, "Coins credited");
    }

    private Map<String, Object> user(Account viewer, Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("avatarId", account.avatarId);
        user.put("displayedName", account.displayedName);
        user.put("rank", ranking.indexOf(account) + 1);
        user.put("wallet", account.wallet);
        // Relative to the viewer: true when the viewer follows this account.
        user.put("following", viewer.following.contains(account.id));
        user.put("referredUsers", account.referredUsers);
        user.put("about", "");
        return user;
    }

    private static Map<String, String> preference(String name, Object value) {
        Map<String, String> preference = new LinkedHashMap<>();
        preference.put("name", name);
        // Every value becomes text, e.g. 2500 gives "2500", 0.99 gives "0.99" and true gives
        // "true".
        preference.put("value", String.valueOf(value));
        return preference;
    }

    /**
     * The users the screens show (top ten; the caller's neighbours, reaching the bottom six when
     * the caller is near it; the last rank; the followed users), config and account.
     */
    private Object update(Account me) {
        int rank = ranking.indexOf(me) + 1;
        int last = ranking.size();
        int from = rank > 2 ? rank - 2 : 1;
        // Ranks around the caller: rank 7 gets 5 to 9, ranks 1 and 2 get 1 to 5.
        int to = rank > 2 ? rank + 2 : 5;
        // Within 3 ranks of the bottom the window runs to the last rank and starts no later than
        // last - 5: with 20 accounts, rank 18 gets 15 to 20.
        if (last - rank <= 3) {
            from = Math.min(from, last - 5);
            to = last;
        }
        // A set, so an account in several groups appears once; users come out in the set's order,
        // not by rank, each carrying its rank.
        Set<Account> shown = new HashSet<>(ranking.subList(0, Math.min(10, last)));
        // subList is 0-based, so ranks from to to are indexes from - 1 to to - 1; the max and min
        // clamp short rankings, e.g. 3 accounts give from = -2.
        shown.addAll(ranking.subList(Math.max(0, from - 1), Math.min(last, to)));
        // ranking holds at least the caller, so a last account always exists.
        shown.add(ranking.get(last - 1));
        for (Account account : ranking)
            if (me.following.contains(account.id))
                shown.add(account);
        List<Map<String, Object>> users = new ArrayList<>();
        for (Account account : shown)
            users.add(user(me, account));

        List<Map<String, String>> config = new ArrayList<>();
        for (int i = 0; i < PACK_COINS.length; i++) {
            config.add(preference("amount" + i, PACK_COINS[i]));
            config.add(preference("cost" + i, PACK_COSTS[i]));
        }
        config.add(preference("infoText", "<b>Welcome!</b> Climb the ranking with coins and follow the users you like."));
        config.add(preference("tipsText", "Collect the <i>daily bonus</i> and share the app to earn coins."));
        config.add(preference("promoText", "Coin packs: up to <b>" + PACK_COINS[3] + "</b> coins."));

        List<Map<String, String>> account = new ArrayList<>();
        account.add(preference("username", me.username));
        account.add(preference("email", me.email));
        account.add(preference("coins", me.coins));
        account.add(preference("referralCode", me.referralCode));
        account.add(preference("referee", me.referee));
        // "true" once today's bonus is collected, by the same date test as collectBonus.
        account.add(preference("collectedDailyBonus", LocalDate.now().equals(me.bonusDay)));

        Map<String, Object> reply = reply(OK, "Update");
        reply.put("users", users);
        reply.put("config", config);
        reply.put("account", account);
        return reply;
    }
}
