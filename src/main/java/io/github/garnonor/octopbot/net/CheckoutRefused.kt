package io.github.garnonor.octopbot.net

import java.io.IOException

/**
 * The server refused to produce a checkout URL; kept distinct from other I/O failures.
 */
class CheckoutRefused : IOException()
