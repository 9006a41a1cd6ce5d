package ge.nikadigital.flashpay.passenger

// ── App screens ──

enum class Screen { Loading, Phone, Code, Name, Pickup, Search, Quote, Waiting, Chat, Done, Menu, Profile, History, Saved, Cards, Help, Referral, Wallet }
