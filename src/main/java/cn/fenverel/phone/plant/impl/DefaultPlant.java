package cn.fenverel.phone.plant.impl;

class PlantPlaceholder {
}
