package ge.nikadigital.flashpay.passenger.data

/** Location fix; accuracy in metres when known. */
data class Fix(val lat: Double, val lng: Double, val accuracyM: Float?)
