/*
 * Translates chat lines from other players on the target server into a configured language and
 * adds each result to chat as its own line. onClientChat strips the incoming message and hands it
 * to extractChat, which uses the regex tables to reduce it to a sender and a text or to reject it
 * as a system line. translateAndShow drops text that needs no work, answers repeats from CACHE,
 * and otherwise queues a job on a two-thread pool. The job hides slash commands behind sentinels,
 * expands slang, and asks Google first and then MyMemory. Every request waits on one throttle
 * shared through RATE_LOCK. setServerSlang swaps in new merged slang maps, and handleCommand plus
 * the tick handler drive the settings menu.
 */
package com.melsalor.mcbtools.f;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChatTranslator {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * One shared Gson instance, used by both parsers from the pool threads; Gson instances are
     * thread-safe.
     */
    private static final Gson GSON = new Gson();

    // Supported target languages (code, display name), used by the translation menu and the lang command.
    public static final String[][] LANGUAGES = {
            {"en", "English"}, {"es", "Spanish"}, {"fr", "French"}, {"de", "German"},
            {"it", "Italian"}, {"pt", "Portuguese"}, {"ru", "Russian"}, {"pl", "Polish"},
            {"nl", "Dutch"}, {"tr", "Turkish"}, {"ro", "Romanian"}, {"hu", "Hungarian"},
            {"cs", "Czech"}, {"sv", "Swedish"}, {"da", "Danish"}, {"fi", "Finnish"},
            {"no", "Norwegian"}, {"el", "Greek"}, {"uk", "Ukrainian"}, {"bg", "Bulgarian"},
            {"sr", "Serbian"}, {"hr", "Croatian"}, {"sk", "Slovak"}, {"lt", "Lithuanian"},
            {"lv", "Latvian"}, {"et", "Estonian"}, {"ar", "Arabic"}, {"he", "Hebrew"},
            {"fa", "Persian"}, {"hi", "Hindi"}, {"bn", "Bengali"}, {"ur", "Urdu"},
            {"th", "Thai"}, {"vi", "Vietnamese"}, {"id", "Indonesian"}, {"ms", "Malay"},
            {"fil", "Filipino"}, {"zh-CN", "Chinese (Simplified)"}, {"zh-TW", "Chinese (Traditional)"},
            {"ja", "Japanese"}, {"ko", "Korean"}, {"sw", "Swahili"},
            {"af", "Afrikaans"}, {"sq", "Albanian"}, {"hy", "Armenian"}, {"az", "Azerbaijani"},
            {"be", "Belarusian"}, {"ca", "Catalan"}, {"eo", "Esperanto"}, {"gl", "Galician"},
            {"ka", "Georgian"}, {"is", "Icelandic"}, {"kk", "Kazakh"}, {"mk", "Macedonian"},
            {"mn", "Mongolian"}, {"ne", "Nepali"}, {"uz", "Uzbek"}, {"zu", "Zulu"},
            {"am", "Amharic"}, {"eu", "Basque"}, {"bs", "Bosnian"}, {"ceb", "Cebuano"},
            {"ny", "Chichewa"}, {"co", "Corsican"}, {"fy", "Frisian"}, {"gd", "Scots Gaelic"},
            {"gu", "Gujarati"}, {"ht", "Haitian Creole"}, {"ha", "Hausa"}, {"haw", "Hawaiian"},
            {"hmn", "Hmong"}, {"ig", "Igbo"}, {"ga", "Irish"}, {"jv", "Javanese"},
            {"kn", "Kannada"}, {"km", "Khmer"}, {"ku", "Kurdish"}, {"ky", "Kyrgyz"},
            {"lo", "Lao"}, {"la", "Latin"}, {"lb", "Luxembourgish"}, {"mg", "Malagasy"},
            {"ml", "Malayalam"}, {"mt", "Maltese"}, {"mi", "Maori"}, {"mr", "Marathi"},
            {"my", "Burmese"}, {"or", "Odia"}, {"ps", "Pashto"}, {"pa", "Punjabi"},
            {"sm", "Samoan"}, {"st", "Sesotho"}, {"sn", "Shona"}, {"sd", "Sindhi"},
            {"si", "Sinhala"}, {"so", "Somali"}, {"su", "Sundanese"}, {"tg", "Tajik"},
            {"ta", "Tamil"}, {"te", "Telugu"}, {"ug", "Uyghur"}, {"cy", "Welsh"},
            {"xh", "Xhosa"}, {"yi", "Yiddish"}, {"yo", "Yoruba"},
    };

    /**
     * Keys are lowercased, so lookups ignore case. It also holds alternate codes that are missing
     * from LANGUAGES, so languageName can name them while isValidLang still rejects them as
     * targets.
     */
    private static final Map<String, String> LANG_NAMES = new HashMap<>();

    static {
        // Codes are stored lowercased, so "zh-CN" is stored as "zh-cn"; languageName lowercases
        // its argument too, so "ZH-CN" finds it.
        for (String[] l : LANGUAGES) LANG_NAMES.put(l[0].toLowerCase(), l[1]);
        // Alternate codes for the same languages.
        LANG_NAMES.put("iw", "Hebrew");
        LANG_NAMES.put("in", "Indonesian");
        LANG_NAMES.put("tl", "Filipino");
        // A bare "zh" is named plain "Chinese", which differs from both Chinese target names, so
        // the name comparisons in translateAndShow treat a detected "zh" as a different language
        // from a "zh-CN" target.
        LANG_NAMES.put("zh", "Chinese");
        LANG_NAMES.put("nb", "Norwegian");
        LANG_NAMES.put("jw", "Javanese");
        LANG_NAMES.put("ji", "Yiddish");
        LANG_NAMES.put("mo", "Romanian");
        LANG_NAMES.put("yue", "Chinese (Cantonese)");
    }

    /** Friendly name for a language code (e.g. "es" to "Spanish"). */
    public static String languageName(String code) {
        // Empty input gives "Auto", which is what showLine prints when no source language was
        // detected.
        if (code == null || code.isEmpty()) return "Auto";
        String n = LANG_NAMES.get(code.toLowerCase());
        // An unknown code falls back to its uppercase form, e.g. "xx" becomes "XX", so the result
        // is never null.
        return n != null ? n : code.toUpperCase();
    }

    /** Optional leading chat timestamp ("[4:15PM]" wrapper) accepted before every chat form. */
    private static final String TS_PREFIX = "(?:\\[\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:[AP]\\.?M\\.?)?\\]\\s+)?";

    // Private-message lines ("> PM from > Player: msg" / "> PM to > Player: msg"),
    // with an optional leading timestamp.
    private static final Pattern PM_FROM = Pattern.compile("^" + TS_PREFIX + ">\\s*PM\\s+from\\s+>\\s+([A-Za-z][A-Za-z0-9_]{2,15})\\s*:\\s*(.+)$");
    /**
     * In all the chat patterns, group 1 is a 3 to 16 character name starting with a letter and
     * group 2 is the rest of the line after the colon. For example, "> PM to > Player1: hi" gives
     * "Player1" and "hi".
     */
    private static final Pattern PM_TO = Pattern.compile("^" + TS_PREFIX + ">\\s*PM\\s+to\\s+>\\s+([A-Za-z][A-Za-z0-9_]{2,15})\\s*:\\s*(.+)$");

    // Ally chat: "[ALLY] " followed by an optional rank word, an optional bracketed tag and "Player: msg".
    private static final Pattern ALLY_CHAT = Pattern.compile("^" + TS_PREFIX + "\\[ALLY\\]\\s+(?:\\S*[A-Za-z]+\\s+)?(?:\\[[^\\]]{1,32}\\]\\^?\\d*\\s+)?([A-Za-z][A-Za-z0-9_]{2,15})\\s*:\\s*(.+)$");

    // Public chat: an optional rank word and an optional bracketed tag before "Player: msg".
    // System lines are filtered out first by SYSTEM_PREFIXES and the top-list patterns.
    private static final Pattern PUBLIC_CHAT = Pattern.compile("^" + TS_PREFIX + "(?:\\S*[A-Za-z]+\\s+)?(?:\\[[^\\]]{1,32}\\]\\^?\\d*\\s+)?([A-Za-z][A-Za-z0-9_]{2,15})\\s*:\\s*(.+)$");

    /**
     * This is the same shape as TS_PREFIX, but it is anchored and the trailing whitespace is
     * optional. stripTimestamp uses it, so "[4:15PM] Player1: hi" becomes "Player1: hi", and the
     * optional TS_PREFIX in each pattern then matches nothing.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("^\\[\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:[AP]\\.?M\\.?)?\\]\\s*");

    // Game leaderboard output ("Top 10 Factions:(115)" header, "1:name - 520..." rows)
    private static final Pattern TOP_LIST_HEADER = Pattern.compile("(?i)^top\\s+10\\s+(factions|players)\\s*:\\s*(\\(\\d+\\))?\\s*$");
    /**
     * A row is a one- or two-digit rank, a colon, a name without spaces, a dash, and a number that
     * may have dots or commas and a unit of letters or "$", e.g. "1:name - 520k". The header
     * pattern ignores case and accepts an optional count such as "(115)".
     */
    private static final Pattern TOP_LIST_ENTRY = Pattern.compile("^\\d{1,2}\\s*:\\s*\\S+\\s*-\\s*[\\d.,]+\\s*[a-zA-Z$]*\\s*$");

    // Known non-chat / system prefixes (faction broadcasts, NPC, teleport notices, etc.)
    // - a "Name: msg" right after one of these is a system line, not a player message.
    private static final String[] SYSTEM_PREFIXES = {
            "[Faction]", "[Factory]", "[Shop]", "[QUEUE]", "[Tasks]", "[MISSION]", "[SUPPORT]",
            "[Starter]", "[ACTIVITY]", "[BREAKDOWN]", "[MCBTools]", "(NPC)", "Teleporting",
            "Raid session", "No-raid day", "Welcome on the server", "Top 10", "***",
            ">> ", ">>", ">>>", "! ", "!!", "!!!", "[TOP]", "[LEADERBOARD]",
    };

    // Translation cache: "targetLang\0lowercased message" -> [translatedText, sourceLang].
    // The source language is kept so the display line can be rebuilt on a cache hit.
    private static final Map<String, String[]> CACHE = new ConcurrentHashMap<>();
    /**
     * This is only checked before a new request. Once the map holds more than 2000 entries it is
     * cleared entirely rather than trimmed.
     */
    private static final int MAX_CACHE = 2000;

    /**
     * The minimum gap between any two outgoing HTTP requests, across both services and all
     * threads. At 200 ms that caps traffic at five requests per second.
     */
    private static final long MIN_INTERVAL_MS = 200L;
    /**
     * The limit on translation jobs that are queued or running. When 12 are pending, a new
     * uncached line is dropped rather than queued, and nothing is cached for it, so the same text
     * is tried again next time it appears.
     */
    private static final int MAX_IN_FLIGHT = 12;

    /**
     * Read and written only inside RATE_LOCK blocks in callGoogle and callMyMemory.
     */
    private static volatile long lastRequestAt = 0;
    private static final Object RATE_LOCK = new Object();
    /**
     * translateAndShow raises this before submitting a job, and the job's finally block lowers it
     * again.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger(0);

    /**
     * Two daemon threads, so pending translations do not keep the JVM alive on exit. At most two
     * HTTP requests run at once, and further jobs wait in the pool's queue. Cache-hit redisplays
     * also run here.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "MCBTools-Translate");
        t.setDaemon(true);
        return t;
    });

    // Set by requestOpenGui, drained on the next client tick to open the
    // translation menu on the client thread.
    private static volatile boolean pendingOpenGui = false;

    // Google Translate client IDs tried in order.
    // Clients that 429 get a cooldown so they stop eating request slots.
    private static final String[] GOOGLE_CLIENTS = {
            "tw-ob", "at", "dict-chrome-ex"
    };
    private static final long CLIENT_BLOCK_MS = 300_000L;  // 5min cooldown on 429
    /**
     * Holds one end-of-cooldown time per entry of GOOGLE_CLIENTS, by index. Zero means the client
     * was never rate-limited.
     */
    private static final long[] GOOGLE_CLIENT_BLOCKED_UNTIL = new long[GOOGLE_CLIENTS.length];

    // ---- Language auto-detection ----
    // Short lines are scored locally against common words of a few languages.
    private static final Map<String, Set<String>> COMMON_WORDS = new HashMap<>();

    static {
        // Common words per language.
        String[][] w = {
                {"en", "the,a,an,i,you,we,my,your,is,are,do,what,going,on,here,test,hello,hi,hey,yes,no,ok,yeah,how,can,want,need,know,this,that,not,and,for,with,im,whats,dont,anyone,someone,name,speak,trying,other,languages,good,nice,thanks,please,about,have,has,was,were,will,would,just,really,get,go,come,see,like,love,friend,mate,yea,okay,alright,bro,bruh,them,youre,ive,id,its"},
                {"fr", "le,la,les,un,une,des,je,tu,il,elle,nous,vous,mon,ma,mes,ton,ta,tes,son,sa,ses,est,sont,et,ou,mais,pour,avec,dans,de,du,bonjour,salut,ca,ça,va,oui,non,merci,quoi,comment,pourquoi,bien,tres,très,parle,parlez,francais,français,ferme,gueule,guerre,quoi,une,suis,etes,êtes,faire,aller,trop,faut,dois,peut,etre,être"},
                {"de", "der,die,das,ein,eine,ich,du,er,sie,wir,ihr,mein,meine,dein,deine,ist,sind,und,oder,aber,fur,für,mit,in,zu,von,hallo,guten,morgen,tag,was,wie,wo,warum,nicht,ja,nein,danke,bitte,gut,deutsch,los,geht,bin,habe,haben,möchte,mochte,dass,weil,bist"},
                {"es", "el,la,los,las,un,una,yo,tu,ella,nosotros,mi,su,es,son,y,o,pero,para,con,en,de,hola,que,como,esta,estas,buenos,dias,adios,si,no,gracias,por,favor,bien,muy,hablas,espanol,español,estoy,soy,quiero,puedes,vamos,ahora,también,tambien,donde,dónde,porque"},
                {"it", "il,lo,la,gli,le,un,una,io,tu,lui,lei,noi,mio,tuo,suo,e,o,ma,per,con,in,di,ciao,buongiorno,come,stai,cosa,che,si,no,grazie,bene,molto,parli,italiano,sono,sei,voglio,vuoi,faccio,perché,perche,anche,quando"},
                {"pt", "o,a,os,as,um,uma,eu,tu,ele,ela,nos,meu,sua,e,ou,mas,para,com,em,de,ola,olá,bom,dia,como,esta,voce,você,sim,nao,não,obrigado,bem,muito,fala,portugues,português,estou,sou,quero,agora,também,tambem,onde,porque"},
                {"ro", "eu,tu,el,ea,noi,voi,meu,mea,tau,ta,este,sunt,si,sau,dar,pentru,cu,in,de,buna,ziua,salut,ce,cum,esti,da,nu,multumesc,bine,foarte,vorbesti,romana,română,ma,te,mi,rog,mai,cand,facem,avem,nevoie,misiune,poti,aduce,spune,idei,ideile,prieten,prietene,stiu,vreau,cadou,tata,tatalui,maine,niste,merge,chestia,facut,iti,sugi,pula,pizda,futu,suge,fac,am,ai,acasa,acum,bani,joc,timp,oras,oameni,zi,noapte,frate,sora,jucatori,pana,poate,trebuie"},
                {"nl", "de,het,een,ik,jij,je,hij,zij,wil,mijn,jouw,is,zijn,en,of,maar,voor,met,in,van,hallo,hoi,goed,dag,wat,hoe,waar,waarom,niet,ja,nee,dank,spreek,nederlands,ze,heb,kom,doen,straks,morgen"},
                {"tr", "ben,sen,o,biz,siz,benim,senin,ve,veya,ama,icin,için,ile,bir,bu,su,merhaba,selam,nasil,ne,nerede,neden,degil,evet,hayir,tesekkur,iyi,cok,konusuyor,turkce,türkçe,nasilsin,iyiyim,yapiyorum,gidiyorum,istiyorum,biliyorum,geliyorum"},
                {"pl", "ja,ty,on,ona,my,wy,moj,twoj,jest,sa,i,lub,ale,dla,z,w,do,czesc,dzien,dobry,co,jak,gdzie,dlaczego,nie,tak,dziekuje,dziękuję,dobrze,bardzo,mowisz,polsku"},
                {"ru", "privet,spasibo,pozhaluysta,chto,pochemu,horosho,davai,brat,drujba,seychas,pravda,ochen,bolshoi,malenki,chego,kuda,otkuda,priv,spas,norm,kak,dela,ti,ya,oni,mne,tebe"},
        };
        // Each comma list becomes a set. Repeated words such as "quoi" in the French list collapse
        // into one entry, and empty pieces are skipped.
        for (String[] pair : w) {
            Set<String> set = new HashSet<>();
            for (String word : pair[1].split(",")) {
                if (!word.isEmpty()) set.add(word);
            }
            COMMON_WORDS.put(pair[0], set);
        }
    }

    // ---- Slang / abbreviation dictionaries ----
    // Short form -> full form, tagged with its language. Slang is expanded before the
    // text goes to the API; unknown slang is left to the APIs.
    private static final List<SlangEntry> BUILTIN_SLANG = Collections.unmodifiableList(Arrays.asList(
            // ---- English ----
            new SlangEntry("gonna", "going to", "en"), new SlangEntry("wanna", "want to", "en"),
            new SlangEntry("gotta", "have got to", "en"), new SlangEntry("innit", "isn't it", "en"),
            new SlangEntry("dunno", "do not know", "en"), new SlangEntry("cos", "because", "en"),
            new SlangEntry("cuz", "because", "en"), new SlangEntry("cheers", "thank you", "en"),
            new SlangEntry("mate", "friend", "en"), new SlangEntry("bloody", "very", "en"),
            new SlangEntry("knackered", "exhausted", "en"), new SlangEntry("gutted", "very disappointed", "en"),
            new SlangEntry("brolly", "umbrella", "en"), new SlangEntry("telly", "television", "en"),
            new SlangEntry("loo", "toilet", "en"), new SlangEntry("chuffed", "very pleased", "en"),
            new SlangEntry("bloke", "man", "en"), new SlangEntry("lads", "guys", "en"),
            new SlangEntry("gimme", "give me", "en"), new SlangEntry("lemme", "let me", "en"),
            new SlangEntry("kinda", "kind of", "en"), new SlangEntry("sorta", "sort of", "en"),
            new SlangEntry("outta", "out of", "en"), new SlangEntry("whatcha", "what are you", "en"),
            new SlangEntry("aight", "alright", "en"), new SlangEntry("idk", "I do not know", "en"),
            new SlangEntry("btw", "by the way", "en"), new SlangEntry("tbh", "to be honest", "en"),
            new SlangEntry("ngl", "not going to lie", "en"), new SlangEntry("brb", "be right back", "en"),
            new SlangEntry("afk", "away from keyboard", "en"), new SlangEntry("gg", "good game", "en"),
            new SlangEntry("ez", "easy", "en"), new SlangEntry("lol", "laughing out loud", "en"),
            new SlangEntry("fyi", "for your information", "en"), new SlangEntry("imo", "in my opinion", "en"),
            new SlangEntry("wtf", "what the fuck", "en"), new SlangEntry("stfu", "shut the fuck up", "en"),
            new SlangEntry("gtfo", "get the fuck out", "en"), new SlangEntry("ffs", "for fuck's sake", "en"),
            new SlangEntry("omg", "oh my god", "en"), new SlangEntry("tp", "teleport", "en"),
            new SlangEntry("npc", "NPC", "en"), new SlangEntry("res", "respawn", "en"),
            new SlangEntry("gl", "good luck", "en"), new SlangEntry("hf", "have fun", "en"),
            new SlangEntry("wp", "well played", "en"), new SlangEntry("ggwp", "good game well played", "en"),
            new SlangEntry("nvm", "never mind", "en"), new SlangEntry("omw", "on my way", "en"),
            new SlangEntry("gtg", "got to go", "en"), new SlangEntry("g2g", "got to go", "en"),
            new SlangEntry("ty", "thank you", "en"), new SlangEntry("thx", "thanks", "en"),
            new SlangEntry("cya", "see you", "en"), new SlangEntry("lmao", "laughing my ass off", "en"),
            new SlangEntry("rofl", "rolling on the floor laughing", "en"), new SlangEntry("asap", "as soon as possible", "en"),
            new SlangEntry("atm", "at the moment", "en"), new SlangEntry("idc", "I do not care", "en"),
            new SlangEntry("ikr", "I know right", "en"), new SlangEntry("irl", "in real life", "en"),
            new SlangEntry("jk", "just kidding", "en"), new SlangEntry("rn", "right now", "en"),
            new SlangEntry("smh", "shaking my head", "en"), new SlangEntry("ttyl", "talk to you later", "en"),
            new SlangEntry("wth", "what the hell", "en"), new SlangEntry("wyd", "what are you doing", "en"),
            new SlangEntry("wya", "where are you", "en"), new SlangEntry("hbu", "how about you", "en"),
            new SlangEntry("pls", "please", "en"), new SlangEntry("plz", "please", "en"),
            new SlangEntry("sry", "sorry", "en"), new SlangEntry("wb", "welcome back", "en"),
            new SlangEntry("glhf", "good luck have fun", "en"), new SlangEntry("ofc", "of course", "en"),
            new SlangEntry("probs", "probably", "en"), new SlangEntry("defo", "definitely", "en"),
            new SlangEntry("deffo", "definitely", "en"), new SlangEntry("rly", "really", "en"),
            new SlangEntry("sup", "what is up", "en"), new SlangEntry("msg", "message", "en"),
            new SlangEntry("cmon", "come on", "en"), new SlangEntry("idgaf", "I do not give a fuck", "en"),
            // ---- French ----
            new SlangEntry("ftg", "ferme ta gueule", "fr"), new SlangEntry("mdr", "mort de rire", "fr"),
            new SlangEntry("ptdr", "pété de rire", "fr"), new SlangEntry("slt", "salut", "fr"),
            new SlangEntry("tkt", "t'inquiète pas", "fr"), new SlangEntry("jsp", "je ne sais pas", "fr"),
            new SlangEntry("jtm", "je t'aime", "fr"), new SlangEntry("jpp", "j'en peux plus", "fr"),
            new SlangEntry("bj", "bonjour", "fr"), new SlangEntry("bsr", "bonsoir", "fr"),
            new SlangEntry("bcp", "beaucoup", "fr"), new SlangEntry("pk", "pourquoi", "fr"),
            new SlangEntry("qd", "quand", "fr"), new SlangEntry("dsl", "désolé", "fr"),
            new SlangEntry("stp", "s'il te plaît", "fr"), new SlangEntry("mrc", "merci", "fr"),
            new SlangEntry("cv", "ça va", "fr"), new SlangEntry("vrm", "vraiment", "fr"),
            new SlangEntry("oklm", "au calme", "fr"), new SlangEntry("chuis", "je suis", "fr"),
            new SlangEntry("chui", "je suis", "fr"), new SlangEntry("tg", "ta gueule", "fr"),
            new SlangEntry("ntm", "nique ta mère", "fr"), new SlangEntry("fdp", "fils de pute", "fr"),
            new SlangEntry("ptn", "putain", "fr"), new SlangEntry("nrv", "énervé", "fr"),
            new SlangEntry("vnr", "vènère", "fr"), new SlangEntry("vènère", "énervé", "fr"),
            new SlangEntry("cheh", "bien fait pour toi", "fr"), new SlangEntry("tmtc", "toi-même tu sais", "fr"),
            new SlangEntry("jtd", "je te déteste", "fr"), new SlangEntry("pd", "pédé", "fr"),
            new SlangEntry("bg", "beau gosse", "fr"), new SlangEntry("mtn", "maintenant", "fr"),
            new SlangEntry("tjr", "toujours", "fr"), new SlangEntry("psk", "parce que", "fr"),
            new SlangEntry("svp", "s'il vous plaît", "fr"), new SlangEntry("enft", "enfin", "fr"),
            new SlangEntry("dcp", "du coup", "fr"), new SlangEntry("frr", "frère", "fr"),
            new SlangEntry("re", "re-salut", "fr"), new SlangEntry("b1", "bien", "fr"),
            new SlangEntry("grv", "grave", "fr"), new SlangEntry("srx", "sérieux", "fr"),
            new SlangEntry("jspr", "j'espère", "fr"), new SlangEntry("qlq", "quelqu'un", "fr"),
            new SlangEntry("qqch", "quelque chose", "fr"), new SlangEntry("rdv", "rendez-vous", "fr"),
            new SlangEntry("a+", "à plus", "fr"), new SlangEntry("xptdr", "explosé de rire", "fr"),
            new SlangEntry("klr", "clair", "fr"), new SlangEntry("jmenfous", "je m'en fous", "fr"),
            new SlangEntry("keum", "mec", "fr"), new SlangEntry("meuf", "femme", "fr"),
            new SlangEntry("ouf", "fou", "fr"), new SlangEntry("relou", "lourd", "fr"),
            new SlangEntry("chelou", "louche", "fr"), new SlangEntry("zarbi", "bizarre", "fr"),
            new SlangEntry("poto", "ami", "fr"), new SlangEntry("gros", "mec", "fr"),
            new SlangEntry("wsh", "wesh", "fr"), new SlangEntry("wesh", "wesh, quoi de neuf", "fr"),
            new SlangEntry("slp", "salope", "fr"), new SlangEntry("vtf", "va te faire foutre", "fr"),
            new SlangEntry("vtff", "va te faire foutre", "fr"), new SlangEntry("tdc", "tête de con", "fr"),
            new SlangEntry("sdp", "sale fils de pute", "fr"), new SlangEntry("tme", "ta mère", "fr"),
            new SlangEntry("vdm", "vie de merde", "fr"), new SlangEntry("dac", "d'accord", "fr"),
            new SlangEntry("bjr", "bonjour", "fr"), new SlangEntry("vaz", "vas-y", "fr"),
            new SlangEntry("khey", "frère", "fr"), new SlangEntry("koi", "quoi", "fr"),
            new SlangEntry("mtnt", "maintenant", "fr"), new SlangEntry("tarpin", "très", "fr"),
            new SlangEntry("wlh", "wallah", "fr"), new SlangEntry("wallah", "je le jure", "fr"),
            new SlangEntry("tlm", "tout le monde", "fr"), new SlangEntry("tqt", "t'inquiète", "fr"),
            new SlangEntry("dcr", "d'accord", "fr"), new SlangEntry("dp", "de rien", "fr"),
            new SlangEntry("biz", "bisous", "fr"), new SlangEntry("tps", "temps", "fr"),
            new SlangEntry("qqun", "quelqu'un", "fr"), new SlangEntry("jms", "jamais", "fr"),
            new SlangEntry("kestu", "qu'est-ce que tu", "fr"), new SlangEntry("keske", "qu'est-ce que", "fr"),
            new SlangEntry("chepa", "je ne sais pas", "fr"), new SlangEntry("vazi", "vas-y", "fr"),
            new SlangEntry("vasy", "vas-y", "fr"), new SlangEntry("frere", "frère", "fr"),
            // ---- German ----
            new SlangEntry("vllt", "vielleicht", "de"), new SlangEntry("kp", "kein Plan", "de"),
            new SlangEntry("ka", "keine Ahnung", "de"), new SlangEntry("hdl", "hab dich lieb", "de"),
            new SlangEntry("bd", "bis dann", "de"), new SlangEntry("hdgdl", "hab dich ganz doll lieb", "de"),
            new SlangEntry("hdf", "halt die Fresse", "de"), new SlangEntry("fickdich", "fick dich", "de"),
            new SlangEntry("verpissdich", "verpiss dich", "de"), new SlangEntry("hs", "Hurensohn", "de"),
            new SlangEntry("scheiss", "Scheiße", "de"), new SlangEntry("mfg", "Mit freundlichen Grüßen", "de"),
            new SlangEntry("lg", "Liebe Grüße", "de"), new SlangEntry("gn", "gute Nacht", "de"),
            new SlangEntry("gm", "guten Morgen", "de"), new SlangEntry("gn8", "gute Nacht", "de"),
            new SlangEntry("jz", "jetzt", "de"), new SlangEntry("ild", "ich liebe dich", "de"),
            new SlangEntry("nee", "nein", "de"), new SlangEntry("nich", "nicht", "de"),
            new SlangEntry("wat", "was", "de"), new SlangEntry("kk", "okay", "en"),
            new SlangEntry("kk", "okay", "de"),
            new SlangEntry("eig", "eigentlich", "de"), new SlangEntry("naja", "na ja", "de"),
            new SlangEntry("wmd", "was machst du", "de"), new SlangEntry("nix", "nichts", "de"),
            new SlangEntry("zsm", "zusammen", "de"), new SlangEntry("bissle", "ein bisschen", "de"),
            new SlangEntry("bissl", "ein bisschen", "de"), new SlangEntry("eigtl", "eigentlich", "de"),
            new SlangEntry("zb", "zum Beispiel", "de"),
            // ---- Spanish ----
            new SlangEntry("q", "que", "es"), new SlangEntry("xq", "por qué", "es"),
            new SlangEntry("pq", "porque", "es"), new SlangEntry("tb", "también", "es"),
            new SlangEntry("dnd", "dónde", "es"), new SlangEntry("tkm", "te quiero mucho", "es"),
            new SlangEntry("ntp", "no te preocupes", "es"), new SlangEntry("np", "no pasa nada", "es"),
            new SlangEntry("bn", "bien", "es"), new SlangEntry("vdd", "verdad", "es"),
            new SlangEntry("mñn", "mañana", "es"), new SlangEntry("wey", "güey", "es"),
            new SlangEntry("guey", "güey", "es"), new SlangEntry("pos", "pues", "es"),
            new SlangEntry("tq", "te quiero", "es"), new SlangEntry("msj", "mensaje", "es"),
            // ---- Italian ----
            new SlangEntry("xkè", "perché", "it"), new SlangEntry("xke", "perché", "it"),
            new SlangEntry("cmq", "comunque", "it"), new SlangEntry("xò", "però", "it"),
            new SlangEntry("nn", "non", "it"), new SlangEntry("cm", "come", "it"),
            new SlangEntry("qnd", "quando", "it"), new SlangEntry("tvb", "ti voglio bene", "it"),
            new SlangEntry("dv", "dove", "it"), new SlangEntry("xk", "perché", "it"),
            new SlangEntry("xchè", "perché", "it"), new SlangEntry("tt", "tutto", "it"),
            new SlangEntry("sn", "sono", "it"), new SlangEntry("grz", "grazie", "it"),
            new SlangEntry("ke", "che", "it"), new SlangEntry("ki", "chi", "it"),
            new SlangEntry("pirla", "scemo", "it"), new SlangEntry("fesso", "scemo", "it"),
            new SlangEntry("minchione", "scemo", "it"), new SlangEntry("boh", "non lo so", "it"),
            new SlangEntry("vabbe", "va bene", "it"),
            // ---- Portuguese ----
            new SlangEntry("blz", "beleza", "pt"), new SlangEntry("vc", "você", "pt"),
            new SlangEntry("tbm", "também", "pt"), new SlangEntry("obg", "obrigado", "pt"),
            new SlangEntry("mlk", "moleque", "pt"), new SlangEntry("nd", "nada", "pt"),
            new SlangEntry("flw", "falou", "pt"), new SlangEntry("vlw", "valeu", "pt"),
            // ---- Romanian ----
            new SlangEntry("ms", "mul\u021bumesc", "ro"), new SlangEntry("sal", "salut", "ro"),
            new SlangEntry("dc", "de ce", "ro"), new SlangEntry("plm", "pula mea", "ro"),
            new SlangEntry("nush", "nu \u0219tiu", "ro"), new SlangEntry("vb", "vorbim", "ro"),
            new SlangEntry("pwp", "pupici", "ro"), new SlangEntry("bafta", "noroc", "ro"),
            new SlangEntry("bou", "prost", "ro"), new SlangEntry("terminat", "prost", "ro"),
            // ---- Russian (transliterated) ----
            new SlangEntry("priv", "привет", "ru"), new SlangEntry("spas", "спасибо", "ru"),
            new SlangEntry("norm", "нормально", "ru"), new SlangEntry("chto", "что", "ru"),
            new SlangEntry("pzh", "пожалуйста", "ru"), new SlangEntry("blyat", "блять", "ru"),
            new SlangEntry("pizdec", "пиздец", "ru"), new SlangEntry("pidr", "пидор", "ru"),
            new SlangEntry("govno", "говно", "ru"), new SlangEntry("huy", "хуй", "ru"),
            new SlangEntry("suka", "сука", "ru"), new SlangEntry("zhopa", "жопа", "ru"),
            new SlangEntry("nahuy", "нахуй", "ru"), new SlangEntry("mudak", "мудак", "ru"),
            new SlangEntry("loch", "лох", "ru"), new SlangEntry("dolboeb", "долбоёб", "ru"),
            new SlangEntry("pox", "похуй", "ru"), new SlangEntry("poka", "пока", "ru"),
            new SlangEntry("privet", "привет", "ru"), new SlangEntry("spasibo", "спасибо", "ru"),
            // ---- Turkish ----
            new SlangEntry("mrb", "merhaba", "tr"), new SlangEntry("slm", "selam", "tr"),
            new SlangEntry("tmm", "tamam", "tr"), new SlangEntry("nbr", "ne haber", "tr"),
            new SlangEntry("ayn", "aynen", "tr"), new SlangEntry("kb", "kusura bakma", "tr"),
            // ---- Dutch ----
            new SlangEntry("hgd", "hou van je", "nl"), new SlangEntry("idd", "inderdaad", "nl")
    ));

    /** Server-sent entries, merged ahead of the built-in list. */
    private static volatile List<SlangEntry> SERVER_SLANG = new ArrayList<>();

    /** Effective merged dictionaries, rebuilt whenever the server list changes. */
    private static volatile Map<String, SlangEntry> MERGED_BY_SHORT = buildMergedByShort();
    /**
     * These initializers call the builders, which read SERVER_SLANG and BUILTIN_SLANG. Both lists
     * are declared above so they are set before this runs; a static field read before its own
     * initializer runs would still be null.
     */
    private static volatile Map<String, Map<String, SlangEntry>> MERGED_BY_LANG = buildMergedByLang();

    /**
     * The first entry for each short form wins, and server entries are read before built-ins, so a
     * server entry overrides a built-in one. The built-in "kk" is listed for en and then de, so
     * here it resolves to the en entry, while each language map keeps its own.
     */
    private static Map<String, SlangEntry> buildMergedByShort() {
        Map<String, SlangEntry> map = new HashMap<>();
        for (SlangEntry s : SERVER_SLANG) {
            if (!map.containsKey(s.shortForm)) map.put(s.shortForm, s);
        }
        for (SlangEntry s : BUILTIN_SLANG) {
            if (!map.containsKey(s.shortForm)) map.put(s.shortForm, s);
        }
        return map;
    }

    /**
     * Uses the same precedence as buildMergedByShort: server entries first, then built-ins,
     * applied within each language.
     */
    private static Map<String, Map<String, SlangEntry>> buildMergedByLang() {
        Map<String, Map<String, SlangEntry>> byLang = new HashMap<>();
        addToLangMap(byLang, SERVER_SLANG);
        addToLangMap(byLang, BUILTIN_SLANG);
        return byLang;
    }

    /**
     * Each language's inner map is created the first time that language appears. Keys come
     * straight from SlangEntry.lang, and expandSlang lowercases the language it looks up.
     */
    private static void addToLangMap(Map<String, Map<String, SlangEntry>> byLang, List<SlangEntry> list) {
        for (SlangEntry s : list) {
            Map<String, SlangEntry> m = byLang.get(s.lang);
            if (m == null) {
                m = new HashMap<>();
                byLang.put(s.lang, m);
            }
            // An entry already present is kept, so a server entry shadows the built-in entry with
            // the same short form only within that language.
            if (!m.containsKey(s.shortForm)) m.put(s.shortForm, s);
        }
    }

    /** Replaces the server-sent slang list with entries of [shortForm, full, lang]; incomplete entries are skipped. */
    public static void setServerSlang(List<String[]> entries) {
        // A null argument leaves this list empty, which clears all server slang and leaves only
        // the built-ins.
        List<SlangEntry> list = new ArrayList<>();
        if (entries != null) {
            for (String[] e : entries) {
                if (e != null && e.length >= 3 && e[0] != null && !e[0].isEmpty() && e[1] != null
                        && !e[1].isEmpty() && e[2] != null && !e[2].isEmpty()) {
                    // The short form and the language are lowercased so they match the lowercased
                    // lookups in expandSlang; the full form is kept exactly as sent.
                    list.add(new SlangEntry(e[0].toLowerCase(), e[1], e[2].toLowerCase()));
                }
            }
        }
        // The list is complete before it is published through the volatile field, and both
        // rebuilds must follow this assignment because the builders read SERVER_SLANG.
        SERVER_SLANG = list;
        MERGED_BY_SHORT = buildMergedByShort();
        MERGED_BY_LANG = buildMergedByLang();
    }

    /**
     * An immutable triple. shortForm is lowercase, so lowercased runs from chat can find it.
     */
    static final class SlangEntry {
        final String shortForm;
        final String full;
        final String lang;

        SlangEntry(String shortForm, String full, String lang) {
            this.shortForm = shortForm;
            this.full = full;
            this.lang = lang;
        }
    }

    // ---- Event handler ----

    /** True if the line is a top-10 leaderboard header or row - never a Name: msg. */
    private static boolean isTopListLine(String msg) {
        // matches() requires the whole stripped line to fit a header or a row, not just a prefix
        // of it.
        return TOP_LIST_HEADER.matcher(msg).matches() || TOP_LIST_ENTRY.matcher(msg).matches();
    }

    /** Ask for the translation menu to open on the next client tick. */
    public static void requestOpenGui() {
        // This only sets a flag, so it can be called from the command handler; the screen opens at
        // the END phase of the next tick in which public access holds.
        pendingOpenGui = true;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire for both START and END, so filtering on END makes this body run once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Public-access feature: skipped entirely otherwise.
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!pendingOpenGui) return;
        // The flag is cleared before the attempt, so if the screen fails to open it is logged once
        // instead of being retried every tick.
        pendingOpenGui = false;
        try {
            Minecraft.func_71410_x().func_147108_a(new TranslateSettingsScreen());
        } catch (Throwable t) {
            LOGGER.error("Failed to open the translation menu", t);
        }
    }

    @SubscribeEvent
    public void onClientChat(ClientChatReceivedEvent event) {
        // Messages another handler has already cancelled are left alone.
        if (event.isCanceled()) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        if (!ConfigManager.getInstance().isTranslateEnabled()) return;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) return;

        // Plain text without colour codes or timestamp; indented lines are skipped.
        String plain = com.melsalor.mcbtools.d.RaidDetection.stripChatTimestamp(com.melsalor.mcbtools.d.RaidDetection.stripColourCodes(event.message.func_150260_c()));
        if (plain.startsWith(" ") || plain.startsWith("\t")) return;
        String trimmed = plain.trim();
        // Lines over 300 characters are never parsed or sent to any service.
        if (trimmed.isEmpty() || trimmed.length() > 300) return;

        ChatLine chatLine = extractChat(trimmed);
        // A null result means the line is not a player message, for example a system broadcast or
        // a leaderboard row.
        if (chatLine == null) return;

        // Never translate own messages.
        if (mc.field_71439_g.func_70005_c_() != null
                && chatLine.sender.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) {
            return;
        }

        // Returns at once; all network work happens on EXECUTOR.
        translateAndShow(chatLine);
    }

    private static String stripTimestamp(String msg) {
        Matcher tm = TIMESTAMP.matcher(msg);
        // Because of the anchor, find() can only match at the very start, and the whitespace after
        // the bracket is removed with it.
        if (tm.find()) return msg.substring(tm.end());
        return msg;
    }

    /** Extracts a player chat line from a chat message, or null. */
    static ChatLine extractChat(String msg) {
        // extractChat strips the timestamp itself, so it gives the same answer whether or not the
        // caller already removed it.
        String working = stripTimestamp(msg);

        // System / non-chat lines - never translate these.
        for (String prefix : SYSTEM_PREFIXES) {
            // Prefixes are compared case-sensitively as exact starts. An incoming PM such as "> PM
            // from > X: hi" starts with "> " and not ">>", so it gets past this loop.
            if (working.startsWith(prefix)) return null;
        }
        // Leaderboard lines are rejected before any chat pattern is tried.
        if (isTopListLine(working)) return null;

        // Outgoing PMs are our own messages - skip them.
        if (PM_TO.matcher(working).matches()) return null;

        // Incoming PM.
        Matcher pmFrom = PM_FROM.matcher(working);
        if (pmFrom.matches()) {
            // The patterns are tried in order: outgoing PM, incoming PM, ally, then public chat.
            // The first one that matches decides, and the message text is trimmed.
            return new ChatLine(pmFrom.group(1), pmFrom.group(2).trim());
        }

        // Ally chat.
        Matcher ally = ALLY_CHAT.matcher(working);
        if (ally.matches()) {
            // ALLY_CHAT allows the same optional rank word and bracketed tag as public chat, but
            // only after the literal "[ALLY]".
            return new ChatLine(ally.group(1), ally.group(2).trim());
        }

        // Public chat: optional rank word and bracketed tag before the player name.
        Matcher chat = PUBLIC_CHAT.matcher(working);
        // For example, "Knight [Wolves] Player1: hola" matches with the rank word "Knight", the
        // tag "[Wolves]", sender "Player1" and message "hola". A tag may be followed by "^" and
        // digits, as in "[Wolves]^3".
        if (chat.matches()) {
            return new ChatLine(chat.group(1), chat.group(2).trim());
        }

        // Lines with a sender name of fewer than 3 or more than 16 characters, or one starting
        // with a digit, end up here and are not translated.
        return null;
    }

    /** Parsed chat line. */
    static final class ChatLine {
        final String sender;
        final String message;

        ChatLine(String sender, String message) {
            this.sender = sender;
            this.message = message;
        }
    }

    // ---- Translation ----

    // Command protection sentinels. Translation APIs reshape slash commands
    // ("/f list" -> "/f lista"), so every command token is swapped for an inert
    // "☃N☃" placeholder before the request and swapped back after.
    private static final char CMD_OPEN = '☃';

    /**
     * Pairs the text containing sentinels with the commands it hid. The number N in a sentinel is
     * that command's index in tokens.
     */
    private static final class ProtectedCommands {
        final String protectedText;
        final List<String> tokens;

        ProtectedCommands(String protectedText, List<String> tokens) {
            this.protectedText = protectedText;
            this.tokens = tokens;
        }
    }

    /** Swaps each "/word" (slash + non-whitespace run) for an inert sentinel. */
    private static ProtectedCommands protectCommands(String text) {
        // A slash anywhere starts a token that runs to the next whitespace. "use /f list now"
        // becomes "use ☃0☃ list now" with tokens ["/f"], and "yes/no" becomes "yes☃0☃" with tokens
        // ["/no"].
        List<String> tokens = new ArrayList<>();
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '/') {
                int start = i;
                while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
                tokens.add(text.substring(start, i));
                // After the add, size minus one is the zero-based index of the token just stored,
                // which is the number written between the two sentinel characters.
                out.append(CMD_OPEN).append(tokens.size() - 1).append(CMD_OPEN);
            } else {
                // Everything outside a slash run is copied one character at a time.
                out.append(c);
                i++;
            }
        }
        return new ProtectedCommands(out.toString(), tokens);
    }

    /** Reverses {@link #protectCommands}; sentinels the API ate are dropped (command
     * is simply missing from the translation - still cleaner than a butchered one). */
    private static String restoreCommands(String text, List<String> tokens) {
        // With no tokens the text is returned as-is, so the sentinel clean-up at the end is
        // skipped as well.
        if (tokens == null || tokens.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        int n = text.length();
        while (i < n) {
            if (text.charAt(i) == CMD_OPEN) {
                int j = i + 1;
                // digits marks where the index number starts, so the check below can tell whether
                // any digits were read.
                int digits = j;
                while (j < n && Character.isDigit(text.charAt(j))) j++;
                // A sentinel counts only if at least one digit is followed directly by the closing
                // sentinel character; otherwise the characters are copied through unchanged.
                if (j > digits && j < n && text.charAt(j) == CMD_OPEN) {
                    int idx = Integer.parseInt(text.substring(digits, j));
                    // An index outside the token list is not restored. Its characters are copied,
                    // and the final replaceAll removes the "☃N☃" form.
                    if (idx >= 0 && idx < tokens.size()) {
                        out.append(tokens.get(idx));
                        i = j + 1;
                        continue;
                    }
                }
            }
            // For example, "usa ☃0☃ ahora" with tokens ["/f"] becomes "usa /f ahora".
            out.append(text.charAt(i));
            i++;
        }
        // Strip sentinels the API mangled in transit (e.g. spaced out "☃ 0☃") so none show up.
        return out.toString().replaceAll("☃\\d*☃", "").replace("☃", "");
    }

    private void translateAndShow(ChatLine chatLine) {
        final String message = chatLine.message;
        // The key is trimmed and lowercased, so "Hola" and "hola " share one cache entry, and the
        // first translation stored for that text is reused.
        String key = message.trim().toLowerCase();
        if (key.isEmpty()) return;

        // Commands ride along as inert sentinels so no API can mangle them.
        ProtectedCommands protectedCommands = protectCommands(message);
        // The filters below run on protectedText, so letters inside commands do not count. A
        // message of only "/tp" becomes "☃0☃", which has no letters, and is skipped.
        String protectedText = protectedCommands.protectedText;

        String targetLang = ConfigManager.getInstance().getTranslateTarget();
        // With no configured target, "en" is used for this request.
        if (targetLang == null || targetLang.isEmpty()) targetLang = "en";

        // The NUL separator keeps targets apart, e.g. "es\0hola" and "fr\0hola" are distinct keys.
        String cacheKey = targetLang + "\0" + key;

        // Text without any letters needs no translation; neither does a fragment
        // guessed to be in the target language already.
        if (isShortFragment(protectedText)) return;
        // This guess is reused later as the source language for the services and for slang
        // expansion.
        String local = guessShortLanguage(protectedText);
        // For example, with target "es", "hola que tal" scores two Spanish hits ("hola" and
        // "que"), is guessed as "es" and is skipped without any request.
        if (local != null && local.equalsIgnoreCase(targetLang)) return;
        // Text that already looks English needs no translation into English.
        if (targetLang.equalsIgnoreCase("en") && looksEnglish(protectedText)) return;

        String[] cached = CACHE.get(cacheKey);
        if (cached != null) {
            // Re-show unless the cached source language is already the target.
            String cachedLang = cached[1];
            // Languages are compared by display name rather than code, so alternate codes with the
            // same name, such as "iw" and "he", count as the same language.
            boolean alreadyTarget = (cachedLang != null && !cachedLang.isEmpty()
                    && languageName(cachedLang).equalsIgnoreCase(languageName(targetLang)));
            if (!alreadyTarget) {
                final String sender = chatLine.sender;
                final String cachedTranslation = cached[0];
                // Cache hits are shown without touching IN_FLIGHT.
                EXECUTOR.submit(() -> showLine(sender, message, cachedTranslation, cachedLang));
            }
            return;
        }

        // Flush cache if too large.
        if (CACHE.size() > MAX_CACHE) CACHE.clear();

        // This check runs only after the cache miss and the size flush, so cached text is still
        // shown when the limit is reached.
        if (IN_FLIGHT.get() >= MAX_IN_FLIGHT) return;
        // The counter is raised before submit because the job's finally block lowers it on every
        // path.
        IN_FLIGHT.incrementAndGet();

        final String target = targetLang;
        final String sender = chatLine.sender;

        EXECUTOR.submit(() -> {
            try {
                // When every word is slang, translate the expanded text; otherwise
                // translate the text, then retry with the slang expanded.
                SlangExpansion expansion = expandSlang(protectedText, local);
                // line stays null when there is nothing to show; detected stays "" when no
                // language was reported.
                String line = null;
                String detected = "";

                // An expansion identical to the original message, ignoring case, is treated like
                // ordinary text and goes to the else branch.
                if (expansion != null && expansion.slangOnly
                        && !expansion.text.equalsIgnoreCase(message)) {
                    // Every word was slang: an expansion already in the target language is only cached.
                    String detectedName = expansion.lang != null && !expansion.lang.isEmpty()
                            ? languageName(expansion.lang) : null;
                    // For example, with target "fr", "slt" expands to "salut" tagged "fr". The
                    // expansion is cached under the key and nothing is shown or requested.
                    if (detectedName != null && detectedName.equalsIgnoreCase(languageName(target))) {
                        CACHE.put(cacheKey, new String[]{ expansion.text, expansion.lang });
                        return;
                    }
                    // The expansion's language is passed as the source, so the service does not
                    // autodetect on the expanded text. With target "fr", "ty gg" becomes "thank
                    // you good game" and is sent as "en".
                    String lang = expansion.lang != null && !expansion.lang.isEmpty()
                            ? expansion.lang : local;
                    String[] expanded = translateOnce(expansion.text, target, lang);
                    if (expanded != null) {
                        line = expanded[0];
                        // The language reported by the service is preferred; the expansion's
                        // language is the fallback.
                        detected = expanded[1] != null && !expanded[1].isEmpty()
                                ? expanded[1] : expansion.lang;
                        // A blank translation counts as no result.
                        if (line == null || line.trim().isEmpty()) line = null;
                    }
                } else {
                    // No slang, or mixed text: translate first, then expand the slang of
                    // the guessed or detected language and, if that changes the text,
                    // prefer the translation of the expansion.
                    String[] first = translateOnce(protectedText, target, local);
                    // first is null when every service failed; the slang pass below is still
                    // tried.
                    if (first != null) {
                        line = first[0];
                        detected = first[1] != null ? first[1] : "";
                        if (line == null || line.trim().isEmpty()) line = null;
                    }
                    // The local guess beats the service's detection. When both are empty,
                    // expandSlang cannot expand mixed text, because it needs a language map for
                    // that.
                    String expansionSource = local != null && !local.isEmpty() ? local : detected;
                    expansion = expandSlang(protectedText, expansionSource);
                    if (expansion != null && !expansion.text.equalsIgnoreCase(message)) {
                        // Only an all-slang expansion carries its own language; mixed text is sent
                        // with the language used for expansion.
                        String lang = expansion.slangOnly && expansion.lang != null && !expansion.lang.isEmpty()
                                ? expansion.lang : expansionSource;
                        String[] expanded = translateOnce(expansion.text, target, lang);
                        // The second result replaces the first only when it is not blank;
                        // otherwise the first translation stays.
                        if (expanded != null && expanded[0] != null && !expanded[0].trim().isEmpty()) {
                            line = expanded[0];
                            detected = expanded[1] != null && !expanded[1].isEmpty()
                                    ? expanded[1] : lang;
                        }
                    }
                }
                // Commands are restored only after the final line is chosen, so they never pass
                // through a service.
                if (line != null) line = restoreCommands(line, protectedCommands.tokens);
                if (line == null || line.trim().isEmpty()) return;

                // Translation echoes the original: cache it as already in the target, show nothing.
                if (line.trim().equalsIgnoreCase(message.trim())) {
                    // Storing the target as the source language makes a later cache hit take the
                    // alreadyTarget path and show nothing.
                    CACHE.put(cacheKey, new String[]{ line, target });
                    return;
                }
                // The result is cached before the same-language check below, so a repeat of this
                // text never goes back to the network, even when nothing is shown.
                CACHE.put(cacheKey, new String[]{ line, detected });

                // Source already in target language → nothing to show.
                if (detected != null && !detected.isEmpty()
                        && languageName(detected).equalsIgnoreCase(languageName(target))) return;

                // showLine reads the target name again from config when it builds the hover text.
                showLine(sender, message, line, detected);
            } finally {
                // Runs on every exit path, including the early returns and any exception, so slots
                // are always given back.
                IN_FLIGHT.decrementAndGet();
            }
        });
    }

    /** One translation pass through the API waterfall; null when every API failed. */
    static String[] translateOnce(String text, String target, String source) {
        // Google first, MyMemory fallback.
        String googleBody = callGoogle(text, target, source);
        // When Google returns a body that does not parse, the result is null and MyMemory is not
        // tried; MyMemory is used only when callGoogle returns no body at all.
        if (googleBody != null) return parseGoogle(googleBody);
        String memoryBody = callMyMemory(text, target, source);
        if (memoryBody != null) return parseMyMemory(memoryBody);
        return null;
    }

    /**
     * English-detectable text: at least two words, more than half of them known words,
     * and no non-ASCII letters.
     */
    static boolean looksEnglish(String text) {
        // Counts are taken over letter runs, so "don't" gives the two words "don" and "t".
        int words = 0;
        int known = 0;
        StringBuilder word = new StringBuilder();
        boolean nonAscii = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any letter above code 127, such as "é", forces false, whatever the word counts are.
            if (c > 127 && Character.isLetter(c)) nonAscii = true;
            if (Character.isLetter(c)) {
                word.append(c);
            } else if (word.length() > 0) {
                words++;
                if (SpellChecker.isKnownWord(word.toString())) known++;
                word.setLength(0);
            }
        }
        // Flushes the last word when the text ends on a letter.
        if (word.length() > 0) {
            words++;
            if (SpellChecker.isKnownWord(word.toString())) known++;
        }
        if (nonAscii) return false;
        // More than half must be known: 3 words with 2 known gives 4 > 3 and returns true, while 2
        // words with 1 known gives 2 > 2 and returns false.
        return words >= 2 && known * 2 > words;
    }

    /** True when the text contains no letters at all - nothing to translate. */
    static boolean isShortFragment(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) return false;
        }
        // Empty text also returns true, and so do "123 !!" and a lone sentinel such as "☃0☃".
        return true;
    }

    // ---- API callers ----

    /**
     * The system property mcbtools.translateUrl (e.g. "http://127.0.0.1:8080") replaces the base
     * address of both services; paths and queries stay the same.
     */
    private static final String TRANSLATE_URL_PROPERTY = "mcbtools.translateUrl";

    private static String callMyMemory(String text, String target, String source) {
        HttpURLConnection conn = null;
        try {
            // Rate-limit: enforce minimum interval between requests.
            synchronized (RATE_LOCK) {
                // The sleep happens while RATE_LOCK is held, so concurrent callers queue behind it
                // and each one takes its own 200 ms slot. If the last request was at 1000 and now
                // is 1050, this waits 150 ms.
                long elapsed = System.currentTimeMillis() - lastRequestAt;
                long wait = MIN_INTERVAL_MS - elapsed;
                if (wait > 0) {
                    // An interrupt cuts the wait short, the request still goes out, and the
                    // interrupt status is lost with the caught exception.
                    try { Thread.sleep(wait); } catch (InterruptedException ignored) {}
                }
                // The stamp is taken after the sleep, so it records when this request was actually
                // allowed to go out.
                lastRequestAt = System.currentTimeMillis();
            }

            // URLEncoder uses form encoding, so spaces are sent as "+".
            String encoded = URLEncoder.encode(text, "UTF-8");
            String langPair;
            if (source != null && !source.isEmpty()) {
                // Produces pairs such as "es|en" (the "|" sent as %7C); "Autodetect|en" when the
                // source is unknown.
                langPair = URLEncoder.encode(source, "UTF-8") + "%7C" + URLEncoder.encode(target, "UTF-8");
            } else {
                // The literal source "Autodetect" is sent when no source language is known.
                langPair = "Autodetect%7C" + URLEncoder.encode(target, "UTF-8");
            }

            URL url = new URL(System.getProperty(TRANSLATE_URL_PROPERTY, "https://api.mymemory.translated.net")
                    + "/get?q=" + encoded + "&langpair=" + langPair);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (MCBTools)");
            // Each timeout is 4 s, so one call can take about 8 s plus its throttle wait.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);

            // Any status other than 200 falls through to return null without reading the body.
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) bo.write(buf, 0, len);
                in.close();
                // The body is always decoded as UTF-8, whatever the response headers say.
                return new String(bo.toByteArray(), "UTF-8");
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs after success and after a swallowed exception alike.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /** Parsed MyMemory response: [translatedText, sourceLang] or null. */
    private static String[] parseMyMemory(String body) {
        try {
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            if (json == null) return null;
            JsonObject rd = json.getAsJsonObject("responseData");
            if (rd == null) return null;

            // A numeric status such as 200 reads as the string "200" through getAsString. A
            // missing status is accepted, and any other value rejects the response.
            if (json.has("responseStatus")) {
                String s = json.get("responseStatus").isJsonPrimitive() ? json.get("responseStatus").getAsString() : "";
                if (!"200".equals(s)) return null;
            }

            String translated = rd.has("translatedText") && rd.get("translatedText").isJsonPrimitive()
                    ? rd.get("translatedText").getAsString() : null;
            // A missing or non-text detectedLanguage gives "", which later shows as "Auto".
            String detected = rd.has("detectedLanguage") && rd.get("detectedLanguage").isJsonPrimitive()
                    ? rd.get("detectedLanguage").getAsString() : "";

            // Blank text fails. So does the one known error message that can come back inside
            // translatedText.
            if (translated == null || translated.trim().isEmpty()) return null;
            // MyMemory can report errors inside translatedText; treat this one as a failure.
            if (translated.toUpperCase().contains("PLEASE SELECT TWO DISTINCT LANGUAGES")) return null;

            // The language is lowercased for the name lookups in translateAndShow.
            return new String[]{ translated, detected.toLowerCase() };
        } catch (Throwable t) {
            return null;
        }
    }

    private static String callGoogle(String text, String targetLang, String sourceLang) {
        // "auto" asks the service to detect the source language.
        String sl = sourceLang != null && !sourceLang.isEmpty() ? sourceLang : "auto";
        // Cooldowns are compared with the time at entry, so a cooldown that ends during this call
        // is not noticed until the next call.
        long now = System.currentTimeMillis();
        // Clients are tried in order, and each attempt waits on the shared throttle. A non-200
        // answer or an exception moves on to the next client, so three failing clients cost three
        // throttled requests.
        for (int g = 0; g < GOOGLE_CLIENTS.length; g++) {
            // A client answered 429 is skipped until its cooldown ends.
            if (GOOGLE_CLIENT_BLOCKED_UNTIL[g] > now) continue;
            HttpURLConnection conn = null;
            try {
                // Share the same global throttle as MyMemory.
                synchronized (RATE_LOCK) {
                    long elapsed = System.currentTimeMillis() - lastRequestAt;
                    long wait = MIN_INTERVAL_MS - elapsed;
                    if (wait > 0) {
                        try { Thread.sleep(wait); } catch (InterruptedException ignored) {}
                    }
                    lastRequestAt = System.currentTimeMillis();
                }
                String encoded = URLEncoder.encode(text, "UTF-8");
                URL url = new URL(System.getProperty(TRANSLATE_URL_PROPERTY, "https://translate.googleapis.com")
                        + "/translate_a/single?client="
                        + GOOGLE_CLIENTS[g]
                        + "&sl=" + sl
                        + "&tl=" + URLEncoder.encode(targetLang, "UTF-8")
                        + "&dt=t&q=" + encoded);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);

                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) > 0) bo.write(buf, 0, len);
                    in.close();
                    return new String(bo.toByteArray(), "UTF-8");
                }
                if (code == 429) {
                    // Only 429 starts a cooldown, which lasts 300000 ms from now; other failures
                    // simply move on to the next client.
                    GOOGLE_CLIENT_BLOCKED_UNTIL[g] = System.currentTimeMillis() + CLIENT_BLOCK_MS;
                    LOGGER.info("Translation: Google client={} rate-limited (429), cooling down", GOOGLE_CLIENTS[g]);
                }
            } catch (Throwable ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached when every client was skipped or failed; translateOnce then tries MyMemory.
        return null;
    }

    /** Parsed Google response: [translatedText, sourceLang] or null. Shape: [[[ "trans", "orig", ... ]], null, "detected-lang"]. */
    private static String[] parseGoogle(String body) {
        try {
            JsonArray json = GSON.fromJson(body, JsonArray.class);
            // For example, [[["Hello","Hola"]],null,"es"] gives {"Hello","es"}.
            if (json == null || json.size() < 1) return null;

            String detected = "";
            // Detected source language is at index 2 (e.g. "en").
            if (json.size() >= 3 && json.get(2).isJsonPrimitive()) {
                detected = json.get(2).getAsString();
            }

            // If element 0 is not an array, the call throws, which the catch turns into null.
            JsonArray segments = json.get(0).getAsJsonArray();
            if (segments == null || segments.size() < 1) return null;

            StringBuilder sb = new StringBuilder();
            // Either an array of segments [["A","S",...],...], or a single bare segment
            // ["A","lang",...] with the detected language next to the text.
            if (segments.get(0).isJsonArray()) {
                // Segment texts are joined without separators: [["Hi. ","Hola. "],["Bye","Adiós"]]
                // gives "Hi. Bye".
                for (int s = 0; s < segments.size(); s++) {
                    JsonArray seg = segments.get(s).getAsJsonArray();
                    if (seg.size() > 0 && seg.get(0).isJsonPrimitive()) {
                        sb.append(seg.get(0).getAsString());
                    }
                }
            } else if (segments.get(0).isJsonPrimitive()) {
                sb.append(segments.get(0).getAsString());
                if (segments.size() >= 2 && segments.get(1).isJsonPrimitive()) {
                    // In the bare-segment form, the language next to the text overrides the one
                    // read from index 2.
                    detected = segments.get(1).getAsString();
                }
            }
            // A response that carries no text counts as a failure.
            if (sb.length() == 0) return null;

            return new String[]{ sb.toString(), detected };
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Naive local language guess for SHORT fragments (at most six words, ASCII letters only).
     * Scores each language by how many of its common words appear; no hits → null.
     */
    static String guessShortLanguage(String textTrim) {
        // Split into letter runs; bail out for anything with non-ASCII letters or too long to be a fragment.
        List<String> tokens = new ArrayList<>();
        // Only letter runs become tokens; digits and punctuation split them, and tokens are looked
        // up exactly as typed.
        boolean nonAscii = false;
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < textTrim.length(); i++) {
            char c = textTrim.charAt(i);
            if (c > 127 && Character.isLetter(c)) nonAscii = true;
            if (Character.isLetter(c)) {
                w.append(c);
            } else if (w.length() > 0) {
                tokens.add(w.toString());
                w.setLength(0);
            }
        }
        if (w.length() > 0) tokens.add(w.toString());
        // More than six tokens, or none at all, gives no guess, leaving detection to the service.
        if (tokens.isEmpty() || tokens.size() > 6) return null; // long text - the API autodetect handles it
        if (nonAscii) return null; // non-ASCII letters make a guess unreliable

        String best = null;
        int bestScore = 0;
        for (Map.Entry<String, Set<String>> e : COMMON_WORDS.entrySet()) {
            int score = 0;
            for (String tk : tokens) if (e.getValue().contains(tk)) score++;
            // The strict > keeps the first language seen on a tie. COMMON_WORDS is a HashMap, so
            // on ties such as a lone "de", which appears in several lists, the winner depends on
            // its unspecified iteration order.
            if (score > bestScore) { bestScore = score; best = e.getKey(); }
        }
        if (bestScore == 0) return null;
        // A single word decides on its own; longer fragments need two hits.
        if (tokens.size() == 1) return best;
        return bestScore >= 2 ? best : null;
    }

    // ---- Slang expansion ----

    /** Result of a slang expansion. */
    static final class SlangExpansion {
        final String text;
        final String lang;
        /** True when every word of the text was a known slang word. */
        final boolean slangOnly;

        SlangExpansion(String text, String lang, boolean slangOnly) {
            this.text = text;
            this.lang = lang;
            this.slangOnly = slangOnly;
        }
    }

    /**
     * Replaces slang words with their full forms. When every word is slang, all of them
     * are expanded; otherwise only slang known for {@code detectedLang} is expanded.
     * Returns null when nothing changed; {@code lang} is the language of the first expansion.
     */
    static SlangExpansion expandSlang(String text, String detectedLang) {
        Map<String, SlangEntry> byShort = MERGED_BY_SHORT;
        // No slang loaded at all means nothing to expand.
        if (byShort == null || byShort.isEmpty()) return null;
        // langMap is null when no language is given or the language has no slang entries, e.g.
        // "ja". Mixed text then expands nothing.
        Map<String, SlangEntry> langMap = (detectedLang != null && !detectedLang.isEmpty())
                ? MERGED_BY_LANG.get(detectedLang.toLowerCase()) : null;

        // First pass: look up every word, remembering whether any was slang and any was not.
        List<SlangEntry> hits = new ArrayList<>();
        boolean anyHit = false;
        boolean sawUnknown = false;
        int n = text.length();
        int i = 0;
        while (i < n) {
            // A run starts at a letter and continues over letters and digits, so in "2day" the "2"
            // is skipped and only "day" is looked up.
            if (Character.isLetter(text.charAt(i))) {
                int start = i;
                while (i < n && Character.isLetterOrDigit(text.charAt(i))) i++;
                // Lookup is by lowercased run of letters and digits starting with a letter, so
                // "TY" finds "ty" and "G2G" finds "g2g".
                SlangEntry s = byShort.get(text.substring(start, i).toLowerCase());
                // Misses are stored as null so that hits stays aligned, by index, with the runs of
                // the second pass.
                hits.add(s);
                if (s != null) {
                    anyHit = true;
                } else {
                    sawUnknown = true;
                }
            } else {
                i++;
            }
        }
        // Returning here skips the second pass when no run was slang.
        if (!anyHit) return null;

        StringBuilder out = new StringBuilder();
        boolean changed = false;
        // True only when every run was a hit; a single unknown run makes the text mixed.
        boolean slangOnly = !sawUnknown;
        String lang = null;
        int h = 0;
        i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                int start = i;
                while (i < n && Character.isLetterOrDigit(text.charAt(i))) i++;
                // h follows the same run order as the first pass, so hits.get(h) belongs to this
                // run.
                SlangEntry s = hits.get(h);
                h++;
                // Mixed text only expands slang of the detected language.
                SlangEntry use = null;
                if (s != null) {
                    if (sawUnknown) {
                        // The language map is asked by short form, so a short form listed under
                        // several languages, such as "kk", uses the entry of the given language.
                        // In "merci ty" with language "fr", "ty" exists only for "en" and stays as
                        // written.
                        if (langMap != null) use = langMap.get(s.shortForm);
                    } else {
                        use = s;
                    }
                }
                if (use != null) {
                    // The full form replaces the run, so its case is lost: "TY" becomes "thank
                    // you".
                    out.append(use.full);
                    changed = true;
                    // Only the first expansion sets lang: "slt ty" becomes "salut thank you" with
                    // lang "fr".
                    if (lang == null) lang = use.lang;
                } else {
                    // Runs that are not expanded are copied exactly as written.
                    out.append(text, start, i);
                }
            } else {
                out.append(c);
                i++;
            }
        }
        // Mixed text whose hits all belong to other languages ends here with null.
        if (!changed) return null;
        return new SlangExpansion(out.toString(), lang, slangOnly);
    }

    // ---- Output ----

    /**
     * Shows the translated line as its own chat message: the sender and source language in gray,
     * then the translation in the configured colour and styles. Hover shows the original and the
     * source→target language pair.
     */
    private static void showLine(final String sender, final String original,
                                 final String translation, final String detectedLang) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Returns when mc or its field_71439_g is null, both of which are used below.
        if (mc == null || mc.field_71439_g == null) return;
        mc.func_152344_a(() -> {
            if (mc.field_71439_g == null) return;

            // An empty or null detected language is shown as "Auto".
            String src = languageName(detectedLang);
            String tgt = languageName(ConfigManager.getInstance().getTranslateTarget());
            // Section signs are removed so the service's text cannot carry its own formatting
            // codes into the styled line.
            String safe = translation.replace("§", "");
            // Translation colour and styles come from the config.
            String styleKey = ConfigManager.getInstance().getTranslateColour();
            // Only the first character of the key is used. For example, with key "e" and bold on,
            // sender Player1 and source Spanish give "§7Player1 §8--> §7Spanish§8: §e§lHello".
            if (styleKey == null || styleKey.isEmpty()) styleKey = "f";
            String tSty = "";
            if (ConfigManager.getInstance().isTranslateBold()) tSty += "§l";
            if (ConfigManager.getInstance().isTranslateItalic()) tSty += "§o";
            if (ConfigManager.getInstance().isTranslateUnderline()) tSty += "§n";
            String line = "§7" + sender + " §8--> §7" + src + "§8: §" + styleKey.charAt(0) + tSty + safe;

            ChatComponentText chatComponent = new ChatComponentText(line);
            ChatStyle style = new ChatStyle();
            // The hover shows the original message with its section signs removed, followed by a
            // line such as "Spanish → English".
            style.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ChatComponentText("Original: " + original.replace("§", "")
                            + "\n" + src + " → " + tgt)));
            chatComponent.func_150255_a(style);
            mc.field_71439_g.func_145747_a(chatComponent);
        });
    }

    // ---- Commands ----

    /** /mcb translate [on|off|gui|menu|lang &lt;code&gt;]; without an argument opens the translation menu. */
    public static void handleCommand(ICommandSender sender, String[] args) {
        // args[1] is the subcommand; with fewer than two arguments the menu opens.
        if (args.length < 2) {
            requestOpenGui();
            return;
        }
        // The subcommand is lowercased, so "ON" and "on" behave the same.
        switch (args[1].toLowerCase()) {
            case "on" -> {
                ConfigManager.getInstance().setTranslateEnabled(true);
                // The confirmation prints the configured target's name twice and does not check
                // whether a target is set.
                send(sender, "§3[§bMCBTools§3] §aTranslation enabled. Non-§f" + languageName(ConfigManager.getInstance().getTranslateTarget())
                        + "§a chat will be translated into §f" + languageName(ConfigManager.getInstance().getTranslateTarget()) + "§a.");
            }
            case "off" -> {
                ConfigManager.getInstance().setTranslateEnabled(false);
                send(sender, "§3[§bMCBTools§3] §cTranslation disabled.");
            }
            case "gui", "menu" -> requestOpenGui();
            case "lang", "language", "target" -> {
                if (args.length < 3) {
                    send(sender, "§3[§bMCBTools§3] §cUsage: §f/mcb translate lang <code>§7 e.g. §f/mcb translate lang es");
                    send(sender, "§3[§bMCBTools§3] §7Open §f/mcb translate gui §7to pick from a list.");
                    return;
                }
                // Underscores become hyphens, so "zh_CN" becomes "zh-cn". That passes isValidLang,
                // is stored lowercased, and is named "Chinese (Simplified)" by languageName.
                String code = args[2].toLowerCase().replace('_', '-');
                // Only codes from LANGUAGES pass, so alternate codes such as "iw" are rejected
                // here even though languageName knows them.
                if (!isValidLang(code)) {
                    send(sender, "§3[§bMCBTools§3] §cUnknown language code: §f" + code + "§7. Open §f/mcb translate gui §7to see the list.");
                    return;
                }
                ConfigManager.getInstance().setTranslateTarget(code);
                send(sender, "§3[§bMCBTools§3] §aTranslation target set to §f" + languageName(code) + "§a.");
            }
            // Any unrecognised subcommand prints the usage line and changes nothing.
            default ->
                    send(sender, "§3[§bMCBTools§3] §cUsage: §f/mcb translate on|off|gui|lang <code>");
        }
    }

    /** True if {@code code} is a supported translation target language code. */
    public static boolean isValidLang(String code) {
        if (code == null || code.isEmpty()) return false;
        for (String[] l : LANGUAGES) {
            // A linear scan with case ignored, so "ZH-CN" and "zh-cn" both match "zh-CN".
            if (l[0].equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    private static void send(ICommandSender sender, String msg) {
        // Sends the text straight back to whoever ran the command.
        sender.func_145747_a(new ChatComponentText(msg));
    }
}
