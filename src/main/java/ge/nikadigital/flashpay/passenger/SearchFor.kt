/*
 * Two-value enum telling a search whether it targets the origin or the destination.
 */
package ge.nikadigital.flashpay.passenger

enum class SearchFor { Origin, Destination }
