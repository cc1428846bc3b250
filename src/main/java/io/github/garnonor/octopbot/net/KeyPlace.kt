/*
 * Three plain constants; declaration order fixes the ordinals Phone 0, Cloud 1, Server 2.
 */
package io.github.garnonor.octopbot.net

enum class KeyPlace {
    Phone,
    Cloud,
    Server,
}
