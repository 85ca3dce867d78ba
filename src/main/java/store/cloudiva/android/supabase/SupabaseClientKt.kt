package store.cloudiva.android.supabase
