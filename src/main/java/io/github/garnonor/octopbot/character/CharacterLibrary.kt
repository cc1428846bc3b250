package io.github.garnonor.octopbot.character

import android.content.res.AssetManager
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The character pack ([assets/characters.json], optionally overlaid by soft-characters.json)
 * parsed into ready geometry: SVG paths (via [SvgPath]) and resolved colors. The id "octop" is
 * listed in [shapeIds] but has no entry in [shapes].
 */
class CharacterLibrary(
    val shapes: Map<String, CharacterShape>,
    /** Ink pairs: id → (light-mode ink, dark-mode ink). */
    val inks: Map<String, Pair<Color, Color>>,
    /** The aurora gradient: (stop 0..1, color). */
    val aurora: List<Pair<Float, Color>>,
) {
    /**
     * This list is recomputed on each read with "octop" first. shape("octop") resolves through the
     * "gumdrop" fallback.
     */
    val shapeIds: List<String> get() = listOf("octop") + shapes.keys
    val inkIds: List<String> get() = inks.keys.toList()

    /** Shape by id; unknown ids fall back to "gumdrop". */
    fun shape(id: String): CharacterShape? = shapes[id] ?: shapes["gumdrop"]

    /**
     * Falls back in order: the named ink, a raw hex color used for both modes, the "blue" ink,
     * then a built-in pair.
     */
    fun ink(color: String, dark: Boolean = false): Color {
        // An id that isn't a known ink may be a raw "#RRGGBB" color used for both modes.
        val pair = inks[color] ?: parseHex(color)?.let { it to it } ?: inks["blue"] ?: (Color(0xFF2563EB) to Color(0xFF3B82F6))
        return if (dark) pair.second else pair.first
    }

    companion object {
        fun load(assets: AssetManager): CharacterLibrary {
            val main = assets.open("characters.json").bufferedReader().use { it.readText() }
            // Any failure opening or reading the soft pack counts as no soft pack. A missing main
            // pack throws instead.
            val soft = runCatching { assets.open("soft-characters.json").bufferedReader().use { it.readText() } }.getOrNull()
            return parse(main, soft)
        }

        /** Parses the main pack; when a [soft] pack is given, its shapes and inks come first and
         *  win any id collision, the main pack fills in the rest. The aurora always comes from the main pack. */
        fun parse(json: String, soft: String? = null): CharacterLibrary {
            val main = parseOne(json)
            // Without a soft pack, the main pack is returned unchanged.
            val extra = soft?.let { parseOne(it) } ?: return main
            val shapes = LinkedHashMap(extra.shapes)
            // putIfAbsent keeps the soft entry on an id collision, and soft ids stay ahead of
            // main-only ids in iteration order.
            for ((id, shape) in main.shapes) shapes.putIfAbsent(id, shape)
            val inks = LinkedHashMap(extra.inks)
            for ((id, ink) in main.inks) inks.putIfAbsent(id, ink)
            return CharacterLibrary(shapes, inks, main.aurora)
        }

        private fun string(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** Parse one pack's shape/ink/gradient tables. */
        private fun parseOne(json: String): CharacterLibrary {
            val root = Json.parseToJsonElement(json).jsonObject
            val shapes = linkedMapOf<String, CharacterShape>()
            for ((id, el) in (root["shapes"]?.jsonObject ?: emptyMap())) {
                val o = el.jsonObject
                val body = string(o, "body") ?: continue // body is the only required path
                val flat = (o["flat"] as? JsonPrimitive)?.booleanOrNull == true
                // A non-flat shape without a shade path is skipped. A flat shape gets an empty
                // shade string, which is never parsed.
                val shade = string(o, "shade") ?: if (flat) "" else continue
                shapes[id] = CharacterShape(
                    id = id,
                    label = string(o, "label") ?: id,
                    body = SvgPath.parse(body),
                    shade = if (flat) emptyList() else SvgPath.parse(shade),
                    light = string(o, "light")?.let(SvgPath::parse),
                    paints = (o["paints"] as? JsonArray).orEmpty().mapNotNull { p ->
                        val arr = p.jsonArray
                        val d = arr.getOrNull(0)?.jsonPrimitive?.content ?: return@mapNotNull null
                        val color = arr.getOrNull(1)?.jsonPrimitive?.content?.let(CharacterLibrary::parseHex) ?: return@mapNotNull null
                        // The third element defaults to 1 when it is absent or not numeric.
                        CharacterShape.Paint(SvgPath.parse(d), color, arr.getOrNull(2)?.jsonPrimitive?.doubleOrNull?.toFloat() ?: 1f)
                    },
                    eyes = (o["eyes"] as? JsonArray).orEmpty().mapNotNull { e ->
                        val n = e.jsonArray.mapNotNull { it.jsonPrimitive.doubleOrNull?.toFloat() }
                        // Non-numeric values are dropped before counting. Fewer than five numbers
                        // skips the eye, and extra numbers are ignored.
                        if (n.size < 5) return@mapNotNull null
                        CharacterShape.Eye(n[0], n[1], n[2], n[3], n[4])
                    },
                    flat = flat,
                )
            }
            val inks = linkedMapOf<String, Pair<Color, Color>>()
            for ((id, el) in (root["inks"]?.jsonObject ?: emptyMap())) {
                val pair = el.jsonArray.mapNotNull { parseHex(it.jsonPrimitive.content) }
                // An entry that doesn't yield exactly two valid hex colors is dropped.
                if (pair.size == 2) inks[id] = pair[0] to pair[1]
            }
            val aurora = (root["gradients"]?.jsonObject?.get("aurora") as? JsonArray).orEmpty().mapNotNull { s ->
                val arr = s.jsonArray
                // Stops keep file order and are not sorted. A stop with a non-numeric position or
                // a bad color is skipped.
                val t = (arr.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
                val color = parseHex(arr.getOrNull(1)?.jsonPrimitive?.content ?: return@mapNotNull null) ?: return@mapNotNull null
                t.toFloat() to color
            }
            return CharacterLibrary(shapes, inks, aurora)
        }

        /** "#RRGGBB" → opaque Color; anything else → null. */
        fun parseHex(text: String): Color? {
            if (!text.matches(Regex("^#[0-9a-fA-F]{6}$"))) return null
            // The alpha is forced opaque: "#336699" parses to 0x336699, which ORs to 0xFF336699.
            return Color(text.substring(1).toLong(16) or 0xFF000000L)
        }
    }
}
