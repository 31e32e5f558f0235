package sg.vallavio.analytics.datacounter;

parcelable DataUsage;
