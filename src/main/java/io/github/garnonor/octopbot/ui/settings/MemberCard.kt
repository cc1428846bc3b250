/*
 * Draws the Account page's member card in Compose from one AccountSummary, then a credits-usage
 * link row under it. Each optional field of the summary (tier, account hint, member-until date,
 * credits, expiring and permanent amounts) is shown only when present. Nothing is handled here on
 * click: the pricing buttons hand a URL to onOpen and the link row calls onCredits, so the caller
 * decides what opening means. Colours come from LocalPalette, except for a fixed rose accent
 * chosen by background brightness. CardLink is the private row helper used for the link.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.common.credits
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.time.format.DateTimeFormatter

/** The account centre page. */
const val ACCOUNT_URL = "https://site.example/account.html"

/** Whether the in-app account centre is enabled. */
const val ACCOUNT_CENTRE_OPEN = false

/** The pricing page (the join / renew / top-up destination). */
const val PRICING_URL = "https://site.example/pricing.html"

/**
 * Formats a value as a two-digit month and day joined by a hyphen, with no year. DateTimeFormatter
 * is immutable, so this one shared instance serves both the member-until and the expiring-on dates
 * on every recomposition.
 */
private val day = DateTimeFormatter.ofPattern("MM-dd")

/**
 * The Account page's member card: an avatar with the vendor mark, the account
 * name and tier, an ID · until line, then the credit balance with its expiring
 * and permanent parts, and the join / renew and top-up buttons. Below it sits
 * the credits-usage link.
 */
@Composable
fun MemberCard(
    summary: AccountSummary,
    onCredits: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // The palette is read from the composition local, so the background, secondary, hairline and
    // text colours follow whatever palette the surrounding theme provides.
    val palette = LocalPalette.current
    // Accent: a light rose on dark backgrounds, a deeper rose on light ones.
    val accent =
        if (palette.background.luminance() < 0.5f) Color(0xFFF07C90) else Color(0xFFE85D75)
    // One shape is shared by clip and border so the outline traces the same 20dp corners as the
    // clipped gradient fill.
    val shape = RoundedCornerShape(20.dp)

    // The outer column stacks the card and the link row below it, 8dp down from whatever sits
    // above.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    ) {
        // The member card itself.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            accent.copy(alpha = 0.16f),
                            Color(0xFF8E5CF6).copy(alpha = 0.06f),
                        ),
                    ),
                )
                .border(1.dp, accent.copy(alpha = 0.22f), shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Avatar + identity.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The outer Box takes the avatar's 52dp size. The mark is aligned to its
                // bottom-end corner and then offset 3dp right and down, and offset does not change
                // measured size, so the mark overhangs the avatar without widening the row.
                Box(contentAlignment = Alignment.TopStart) {
                    // Clip comes before background so the vertical gradient fills only the circle.
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color(0xFFEA5A73), Color(0xFFCF3753)),
                                ),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The first character of the name, upper-cased; an empty name gives an
                        // empty string, leaving the circle blank.
                        Text(
                            summary.name.take(1).uppercase(),
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The vendor mark at the avatar's corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(x = 3.dp, y = 3.dp)
                            .clip(CircleShape)
                            .background(palette.background)
                            .padding(2.dp),
                    ) {
                        // The clip, background and 2dp padding on the enclosing Box draw a ring in
                        // the page background colour around the logo, separating it from the
                        // avatar.
                        VendorLogo("lynxce", size = 16.dp)
                    }
                }
                // The 12dp gap sits between the fixed-size avatar and the identity column.
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the identity column all remaining row width after the avatar
                // and spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name is kept to one line and cut with an ellipsis when it does not
                        // fit.
                        Text(
                            summary.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The spacer lives inside the let, so when tier is null neither the chip
                        // nor its 8dp gap appears. A non-null but empty tier still draws the
                        // padded yellow chip.
                        summary.tier?.let { tier ->
                            Spacer(Modifier.width(8.dp))
                            Text(
                                tier,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFFFFDB80))
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = Color(0xFF8C5905),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // Null parts are dropped before joining. With both a hint and a date the line
                    // reads "hint-text · until-text", with one it is just that part, and with
                    // neither it is empty.
                    val meta = listOfNotNull(
                        summary.accountHint?.let { stringResource(R.string.account_lynxce_id, it) },
                        summary.memberUntil?.let { stringResource(R.string.account_until, it.format(day)) },
                    ).joinToString(" · ")
                    // An empty meta string skips the Text entirely, so no blank line takes up
                    // space.
                    if (meta.isNotEmpty()) {
                        Text(
                            meta,
                            color = palette.secondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                }
            }

            // The credit balance — the benefit number plus its detail rows.
            summary.credits?.let { value ->
                Column {
                    // Bottom alignment lines up the 30sp number and the smaller unit by their
                    // lower edges, and the unit's 4dp bottom padding lifts it off that edge.
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The shared credits helper turns the numeric balance into the displayed
                        // string, and the same helper formats the expiring and permanent amounts
                        // below.
                        Text(
                            credits(value),
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            stringResource(R.string.credits_unit),
                            color = palette.secondary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    // spacedBy adds its 14dp only between children that are present, so when only
                    // one of the two detail texts shows there is no stray gap. This whole block is
                    // skipped when credits is null, even if expiring or permanent are set.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Only a positive amount is shown: null, 0.0 and negative values are
                        // hidden. With an expiringOn date the string includes the formatted day;
                        // without one it falls back to the amount-only string.
                        summary.expiring?.takeIf { it > 0.0 }?.let { exp ->
                            Text(
                                summary.expiringOn?.let {
                                    stringResource(R.string.account_expiring_on,
                                        credits(exp), it.format(day))
                                } ?: stringResource(R.string.account_expiring,
                                    credits(exp)),
                                color = Color(0xFFE8890C),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        }
                        // Unlike the expiring amount, the permanent amount is shown whenever it is
                        // non-null, including 0.0.
                        summary.permanent?.let { perm ->
                            Text(
                                stringResource(R.string.account_permanent,
                                    credits(perm)),
                                color = palette.secondary,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // The two primary actions.
            val joined = summary.member
            // Each button takes weight(1f), so the two split the row width equally around the 10dp
            // gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clipping before clickable keeps the press ripple inside the rounded 12dp
                // corners. Both the join and renew labels lead to the same PRICING_URL.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFFEA5A73), Color(0xFFCF3753)),
                            ),
                        )
                        .clickable { onOpen(PRICING_URL) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The member flag only switches the label between renew and join; the click
                    // target does not change.
                    Text(
                        stringResource(if (joined) R.string.account_renew else R.string.account_join),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(6.dp))
                    // contentDescription is null, so accessibility services read only the label
                    // text.
                    Icon(
                        Icons.AutoMirrored.Rounded.OpenInNew,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // The top-up button passes the pricing URL with a "#credits" fragment appended, so
                // it points at a different part of the same page than the first button.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.background)
                        .border(1.dp, palette.hairline, RoundedCornerShape(12.dp))
                        .clickable { onOpen("$PRICING_URL#credits") },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // palette.text is used here because this button sits on the plain page
                    // background rather than on the rose gradient.
                    Text(
                        stringResource(R.string.account_top_up),
                        color = palette.text,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The credits-usage entry under the member card.
        CardLink(
            title = stringResource(R.string.account_credits_usage),
            detail = stringResource(R.string.account_credits_usage_detail),
            external = false,
            onClick = onCredits,
        )
    }
}

/** One link row under the account card (title, detail, trailing glyph). */
@Composable
private fun CardLink(
    title: String,
    detail: String,
    external: Boolean,
    onClick: () -> Unit,
) {
    // The link row reads the same palette as the card, so its secondary text and glyph colours
    // match the card's meta line.
    val palette = LocalPalette.current
    // The order clip, clickable, padding makes the whole padded row one rounded hit area, with the
    // 6dp by 10dp inset falling inside the clickable bounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column fill the row and pushes the glyph to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                detail,
                color = palette.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // external selects an 18dp open-in-new glyph, and false selects a 22dp chevron. MemberCard
        // passes false, so its credits-usage row shows the chevron.
        Icon(
            if (external) Icons.AutoMirrored.Rounded.OpenInNew else Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = palette.secondary,
            modifier = Modifier.size(if (external) 18.dp else 22.dp),
        )
    }
}
