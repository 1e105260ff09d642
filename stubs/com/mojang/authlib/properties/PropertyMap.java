// Stand-in for Mojang authlib's PropertyMap.
package com.mojang.authlib.properties;

import com.google.common.collect.Multimap;

public record PropertyMap(Multimap<String, Property> properties) {}
