package dk.cynetia.buch.andersen.glasswidgets.classic;

public final class R {}
